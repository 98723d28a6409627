// Stand-in for the EZVIZ Open SDK's EZPlayer (a native video player, not served): no video is decoded.
// startRealPlay reports to the handler as the SDK does: 102 when the SDK has an app key and a token,
// else 103 with ErrorInfo 110002.
package com.videogo.openapi

import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import com.videogo.errorlayer.ErrorInfo

class EZPlayer internal constructor(private val source: String) {
    private var handler: Handler? = null
    private var playing = false

    fun setHandler(handler: Handler?): Boolean {
        this.handler = handler
        return true
    }

    /**
     * The holder is ignored, where the EZVIZ SDK renders video onto it.
     */
    fun setSurfaceHold(holder: SurfaceHolder?): Boolean = true

    /**
     * The code is ignored, where the EZVIZ SDK uses it to decrypt the stream.
     */
    fun setPlayVerifyCode(verifyCode: String?) {
    }

    fun startRealPlay(): Boolean {
        val handler = handler ?: return false
        Log.d(TAG, "$this startRealPlay")
        if (EZOpenSDK.appKey.isNotEmpty() && EZOpenSDK.getInstance().accessToken.isNotEmpty()) {
            playing = true
            handler.sendEmptyMessage(102)
        } else {
            handler.obtainMessage(103, ErrorInfo().apply { errorCode = 110002 }).sendToTarget()
        }
        return true
    }

    fun stopRealPlay(): Boolean {
        val wasPlaying = playing
        playing = false
        return wasPlaying
    }

    fun openSound(): Boolean {
        Log.d(TAG, "$this openSound")
        return playing
    }

    fun closeSound(): Boolean {
        Log.d(TAG, "$this closeSound")
        return playing
    }

    fun release() {
        playing = false
        handler = null
    }

    override fun toString(): String = "EZPlayer($source)"

    companion object {
        const val TAG = "EZPlayer"
    }
}
