/*
 * Describes one camera: its serial, verification code, hub serial and port, display name, and the
 * endpoint it belongs to.
 */
package com.cynonex.digital_laboratory.monitor

class DeviceCamera : Device() {

    enum class CameraConnectType {
        HUB, SLB
    }

    var deviceSerial: String = ""

    /**
     * Defaults to SLB until formatCameraList sets it from the device JSON.
     */
    var connectType: CameraConnectType = CameraConnectType.SLB

    var vCode: String = ""

    //hub设备code
    var hubSerial: String = ""

    //hub接口TAG
    var hubIndex: Int = 0

    var name: String = ""

    var endpointID: String = ""

    var endpoint: IotEndpoint? = null
}
