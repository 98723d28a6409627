/*
 * Fixed app key, access token and device serial for test-mode play, plus the play error codes
 * mapped to the messages a page shows.
 */
package com.cynonex.digital_laboratory.monitor

object EzOpenHelper {
    // Test mode plays testDeviceSerial with this key and token; no test account ships, so it stays off.
    var isTest: Boolean = false
    val appKey: String = ""
    val accessToken: String = ""
    val testDeviceSerial: String = ""

    // EZVIZ error codes shown when play fails.
    val ERROR_CODE: Map<Int, String> = mapOf(
        110002 to "accessToken异常或失效",
        120002 to "设备不存在"
    )
}
