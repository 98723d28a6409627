/*
 * Handles callbacks from the igexin push SDK. The client id is sent on as a local broadcast with a
 * "cid" extra. Online state and notification clicks are stored in GlobalClass flags that other
 * screens read, and the other callbacks only log. The two push helpers send feedback to the SDK
 * for a task and message.
 */
package com.cynonex.digital_laboratory.notice

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.cynonex.envp.GlobalClass

class IntentService : GTIntentService(){
    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.d("jpush 报错",pid.toString())
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage) {
        val payload = msg.payload
        // The payload bytes are decoded with the platform's default charset.
        Log.d("jpush 报错",String(payload))
    }

    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.e("intentSer", "onReceiveClientId -> clientid 111111= $clientid")

        // A local broadcast reaches only receivers in this app that are registered for this exact
        // action.
        val intent = Intent("com.example.LOCAL_DATA_CHANGED")
        intent.putExtra("cid", clientid)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        // DutyPage reads this flag to decide whether to open the offline screen.
        GlobalClass.onlineState = online
    }

    override fun onNotificationMessageArrived(
        context: Context?,
        msg: GTNotificationMessage?
    ) {
        Log.d("通知到达", msg.toString())
        Log.e("intentSer", "onReceiveClientId -> clientid = $msg")
    }

    override fun onNotificationMessageClicked(
        context: Context?,
        msg: GTNotificationMessage?
    ) {
        Log.d("通知点击", msg.toString())
        Log.e("intentSer", "onReceiveClientId -> clientid = $msg")
        // This sets the flag but never clears it here.
        GlobalClass.noticeClick = true
    }

    /**
     * Both helpers pass a fixed code to sendFeedbackMessage and return the SDK's boolean result.
     */
    fun pushGtShow(context: Context?, taskid: String?, messageid: String?): Boolean {
        return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60001)
    }

    fun pushGtClick(context: Context?, taskid: String?, messageid: String?): Boolean {
        return PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 60002)
    }
}
