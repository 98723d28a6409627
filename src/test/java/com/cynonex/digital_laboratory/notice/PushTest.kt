/*
 * Tests the push path through the channel and IntentService. geTuiInit starts services that hand a
 * client id back to Dart, and deliver passes a push event to IntentService as the push SDK would.
 * Results are read from GlobalClass, the log, the exitApp reply and the activities started.
 * DutyPage and newNoticeChannel are checked for the pages they open.
 */
package com.cynonex.digital_laboratory.notice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.cynonex.digital_laboratory.DartSide
import com.cynonex.envp.GlobalClass
import com.igexin.sdk.GTIntentService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun deliver(event: String, extras: Intent.() -> Unit = {}) =
        DartSide.run(Intent(app, IntentService::class.java).putExtra(GTIntentService.EXTRA_EVENT, event).apply(extras))

    private fun runStartedServices() {
        // Runs services until none are queued, including any that a run service starts.
        while (true) DartSide.run(shadowOf(app).nextStartedService ?: return)
    }

    @Test
    fun geTuiInitHandsTheClientIdToDart() {
        val main = DartSide.launch()
        val toDart = mutableListOf<MethodCall>()
        // Calls from native code to Dart are caught here and answered notImplemented.
        main.flutterEngine!!.dartExecutor.binaryMessenger.dartHandler = MethodChannel.MethodCallHandler { call, result ->
            toDart.add(call)
            result.notImplemented()
        }

        DartSide.call(main, "geTuiInit")
        runStartedServices()

        // Exactly one call reaches Dart, flutterMethodName with a non-empty cid, and the online
        // flag is set.
        assertEquals("flutterMethodName", toDart.single().method)
        assertTrue(toDart.single().argument<String>("cid")!!.isNotEmpty())
        assertTrue(GlobalClass.onlineState)
    }

    @Test
    fun geTuiInitWithNotificationsOffStartsNoPush() {
        val main = DartSide.launch()
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)

        // With notifications disabled, geTuiInit starts no service.
        DartSide.call(main, "geTuiInit")

        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aNotificationClickIsAnsweredByExitAppOnce() {
        val main = DartSide.launch()

        deliver(GTIntentService.EVENT_CLICKED) { putExtra(GTIntentService.EXTRA_TASK_ID, "t1").putExtra(GTIntentService.EXTRA_MESSAGE_ID, "m1") }

        // The click is answered true once; the next exitApp sees false, so the click is consumed.
        assertEquals(true, DartSide.call(main, "exitApp").value)
        assertEquals(false, DartSide.call(main, "exitApp").value)
    }

    @Test
    fun onlineStateAndMessagesAreTakenAndFeedbackIsSent() {
        val main = DartSide.launch()
        DartSide.call(main, "geTuiInit")
        runStartedServices()

        // An online-state event with EXTRA_ONLINE false clears GlobalClass.onlineState.
        deliver(GTIntentService.EVENT_ONLINE_STATE) { putExtra(GTIntentService.EXTRA_ONLINE, false) }
        assertFalse(GlobalClass.onlineState)

        deliver(GTIntentService.EVENT_MESSAGE) { putExtra(GTIntentService.EXTRA_PAYLOAD, "报警 ep-01".toByteArray()) }
        // The payload bytes are decoded as text and logged under the log tag used here.
        assertTrue(ShadowLog.getLogsForTag("jpush 报错").any { it.msg == "报警 ep-01" })

        val service = Robolectric.buildService(IntentService::class.java).create().get()
        // pushGtShow and pushGtClick answer true for task and message ids; an empty message id
        // makes the click answer false.
        assertTrue(service.pushGtShow(app, "t1", "m1"))
        assertTrue(service.pushGtClick(app, "t1", "m1"))
        assertFalse(service.pushGtClick(app, "t1", ""))
    }

    @Test
    fun dutyPageOpensTheOfflinePageOnlyWhileOffline() {
        // onlineState is static and other tests change it, so each case sets it first.
        GlobalClass.onlineState = false
        val offline = Robolectric.buildActivity(DutyPage::class.java).setup().get()
        val page = shadowOf(app).nextStartedActivity
        // Offline, DutyPage opens a FlutterActivity at the offline route and finishes; online, it
        // opens nothing but still finishes.
        assertEquals(FlutterActivity::class.java.name, page.component!!.className)
        assertEquals("offline", page.getStringExtra(FlutterActivity.EXTRA_INITIAL_ROUTE))
        assertTrue(offline.isFinishing)

        GlobalClass.onlineState = true
        val online = Robolectric.buildActivity(DutyPage::class.java).setup().get()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(online.isFinishing)
    }

    @Test
    fun newNoticeChannelOpensTheSettingsOnlyWhileDenied() {
        val main = DartSide.launch()

        DartSide.call(main, "newNoticeChannel")
        // Without POST_NOTIFICATIONS granted, newNoticeChannel opens this app's notification
        // settings.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        DartSide.call(main, "newNoticeChannel")
        // Once granted, no settings page opens.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
