// Stand-in for the Getui push SDK's PushManager (the SDK and its push cloud are not served).
// initialize finds the app's GTIntentService in the manifest and starts it with the client id, made
// once at random and kept in preferences, then with online state true.
package com.igexin.sdk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.UUID

class PushManager private constructor() {
    private var initialized = false

    fun initialize(context: Context) {
        val service = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services
            ?.map { Class.forName(it.name) }
            ?.firstOrNull { GTIntentService::class.java.isAssignableFrom(it) } ?: return
        val prefs = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE)
        val clientId = prefs.getString("client_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("client_id", it).apply() }
        initialized = true
        context.startService(
            Intent(context, service).putExtra(GTIntentService.EXTRA_EVENT, GTIntentService.EVENT_CLIENT_ID)
                .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId)
        )
        context.startService(
            Intent(context, service).putExtra(GTIntentService.EXTRA_EVENT, GTIntentService.EVENT_ONLINE_STATE)
                .putExtra(GTIntentService.EXTRA_ONLINE, true)
        )
    }

    fun areNotificationsEnabled(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    /**
     * Sends nothing: it only checks that initialize ran and both ids are non-empty, where the
     * Getui SDK reports the action to its push cloud.
     */
    fun sendFeedbackMessage(context: Context?, taskid: String?, messageid: String?, actionid: Int): Boolean =
        initialized && !taskid.isNullOrEmpty() && !messageid.isNullOrEmpty()

    companion object {
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
