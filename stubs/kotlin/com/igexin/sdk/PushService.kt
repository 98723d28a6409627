// Stand-in for the Getui push SDK's PushService (the SDK and its push cloud are not served): a Service
// with nothing to bind.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps no push connection, unlike the Getui SDK's service.
 */
open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
