// Stand-in for the EZVIZ Open SDK's ErrorInfo (not served): the error code of a failed call.
package com.videogo.errorlayer

class ErrorInfo {
    @JvmField
    var errorCode: Int = 0

    override fun toString(): String = "ErrorInfo(errorCode=$errorCode)"
}
