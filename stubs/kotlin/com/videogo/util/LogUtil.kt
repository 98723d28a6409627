// Stand-in for the EZVIZ Open SDK's LogUtil (not served): writes to the Android log.
package com.videogo.util

import android.util.Log

object LogUtil {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
