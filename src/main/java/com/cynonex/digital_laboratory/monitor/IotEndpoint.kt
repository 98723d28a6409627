/*
 * Named endpoint grouping a list of devices under one identifier.
 */
package com.cynonex.digital_laboratory.monitor

class IotEndpoint {

    var id: String = ""
    var name: String = ""
    var deviceList: java.util.ArrayList<Device> = java.util.ArrayList()
}
