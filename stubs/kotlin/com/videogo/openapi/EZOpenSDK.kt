// Stand-in for the EZVIZ Open SDK's EZOpenSDK (a native camera and video SDK, not served). It keeps the
// app key and access token that players need, and logs each PTZ command it is told.
package com.videogo.openapi

import android.app.Application
import android.util.Log

class EZOpenSDK private constructor() {
    internal var accessToken = ""

    fun setAccessToken(accessToken: String?) {
        this.accessToken = accessToken ?: ""
    }

    fun createPlayer(deviceSerial: String, cameraNo: Int): EZPlayer = EZPlayer("$deviceSerial/$cameraNo")

    fun createPlayerWithUrl(url: String): EZPlayer = EZPlayer(url)

    /**
     * Moves no camera: it only logs, and reports success whenever a token is set, where the EZVIZ
     * SDK sends the command to the device.
     */
    fun controlPTZ(
        deviceSerial: String, cameraNo: Int, command: EZConstants.EZPTZCommand,
        action: EZConstants.EZPTZAction, speed: Int
    ): Boolean {
        Log.d(TAG, "controlPTZ $deviceSerial/$cameraNo $command $action $speed")
        return accessToken.isNotEmpty()
    }

    companion object {
        const val TAG = "EZOpenSDK"
        internal var appKey = ""
        private val instance = EZOpenSDK()

        @JvmStatic
        fun initLib(application: Application?, appKey: String): Boolean {
            if (appKey.isEmpty()) return false
            this.appKey = appKey
            return true
        }

        /**
         * Does nothing here, unlike the EZVIZ SDK, which turns its logging on or off.
         */
        @JvmStatic
        fun showSDKLog(show: Boolean) {
        }

        @JvmStatic
        fun enableP2P(enable: Boolean) {
        }

        @JvmStatic
        fun getInstance(): EZOpenSDK = instance
    }
}
