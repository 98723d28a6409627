// Stand-in for the Getui push SDK's GTIntentService (the SDK and its push cloud are not served).
// Each start of the service delivers one event to its callback. The event intent's extras:
//   EXTRA_EVENT = EVENT_CLIENT_ID, with EXTRA_CLIENT_ID (String)
//   EXTRA_EVENT = EVENT_ONLINE_STATE, with EXTRA_ONLINE (Boolean)
//   EXTRA_EVENT = EVENT_MESSAGE, with EXTRA_TASK_ID, EXTRA_MESSAGE_ID (String), EXTRA_PAYLOAD (ByteArray)
//   EXTRA_EVENT = EVENT_ARRIVED or EVENT_CLICKED, with EXTRA_TASK_ID, EXTRA_MESSAGE_ID, EXTRA_TITLE,
//   EXTRA_CONTENT (String)
// PushManager.initialize sends the first two; the push server's part (a message, a notification that
// arrives or is clicked) is played by starting the service with the others.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID) ?: ""
        val messageId = intent?.getStringExtra(EXTRA_MESSAGE_ID) ?: ""
        when (intent?.getStringExtra(EXTRA_EVENT)) {
            EVENT_CLIENT_ID -> onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID) ?: "")
            EVENT_ONLINE_STATE -> onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false))
            EVENT_MESSAGE -> onReceiveMessageData(
                this, GTTransmitMessage(taskId, messageId, intent.getByteArrayExtra(EXTRA_PAYLOAD) ?: ByteArray(0))
            )
            EVENT_ARRIVED -> onNotificationMessageArrived(this, notification(intent, taskId, messageId))
            EVENT_CLICKED -> onNotificationMessageClicked(this, notification(intent, taskId, messageId))
        }
        return START_NOT_STICKY
    }

    private fun notification(intent: Intent, taskId: String, messageId: String) = GTNotificationMessage(
        taskId, messageId, intent.getStringExtra(EXTRA_TITLE) ?: "", intent.getStringExtra(EXTRA_CONTENT) ?: ""
    )

    /**
     * Never called here, unlike the Getui SDK, which reports its push service's process id through
     * it.
     */
    abstract fun onReceiveServicePid(context: Context?, pid: Int)

    abstract fun onReceiveClientId(context: Context?, clientid: String)

    abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage)

    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)

    /**
     * Never called here, unlike the Getui SDK, which reports command results through it.
     */
    abstract fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?)

    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)

    abstract fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?)

    companion object {
        const val EXTRA_EVENT = "gt_event"
        const val EXTRA_CLIENT_ID = "gt_client_id"
        const val EXTRA_ONLINE = "gt_online"
        const val EXTRA_TASK_ID = "gt_task_id"
        const val EXTRA_MESSAGE_ID = "gt_message_id"
        const val EXTRA_PAYLOAD = "gt_payload"
        const val EXTRA_TITLE = "gt_title"
        const val EXTRA_CONTENT = "gt_content"
        const val EVENT_CLIENT_ID = "client_id"
        const val EVENT_ONLINE_STATE = "online_state"
        const val EVENT_MESSAGE = "message"
        const val EVENT_ARRIVED = "notification_arrived"
        const val EVENT_CLICKED = "notification_clicked"
    }
}
