/*
 * Plain holder for a position and its place name, all kept as strings.
 */
package com.cynonex.envp.location

class LocationObject {
    var latitude: String = ""
    var longitude: String = ""
    var locationName: String = ""
}
