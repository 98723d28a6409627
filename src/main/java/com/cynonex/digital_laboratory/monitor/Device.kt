/*
 * Base type whose only state is a string identifier, empty until assigned.
 */
package com.cynonex.digital_laboratory.monitor

open class Device {

    var id:String = ""
}
