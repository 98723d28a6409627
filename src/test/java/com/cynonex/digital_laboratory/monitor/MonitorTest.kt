/*
 * Drives the camera pages end to end. init stores the project config, and start_monitor and
 * fire_location each start an activity that DartSide.open creates with its video surface. Tests
 * then click rows, touch the surface, flip connectivity and post EventBus data. Player and PTZ
 * actions are checked through log lines under EZPlayer and EZOpenSDK, with status and error text
 * showing play results. devices holds a hub camera, an slb camera and a smoke detector that is not
 * listed.
 */
package com.cynonex.digital_laboratory.monitor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.digital_laboratory.DartSide
import com.cynonex.digital_laboratory.MainActivity
import com.cynonex.digital_laboratory.R
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val app = RuntimeEnvironment.getApplication()

    private val devices = """[
        {"id":"ep-01#CAMERA-1","type":"camera","name":"大门","serial":"D1","hub_serial":"H1","hub_index":1,"connect_type":"hub","vcode":"V1"},
        {"id":"ep-01#CAMERA-2","name":"走廊","serial":"D2","hub_serial":"","hub_index":0,"connect_type":"slb","vcode":"V2"},
        {"id":"ep-01#SMOKE","type":"smoke","serial":"D3","hub_serial":"","hub_index":0,"connect_type":"slb","vcode":""}]"""

    private fun main(withInit: Boolean): MainActivity {
        val main = DartSide.launch()
        // configure is cleared after launch because MidwareHelper is an object that may still hold
        // an earlier test's init, so withInit false really means no config.
        MidwareHelper.configure = null
        if (withInit) {
            // project_info carries the id and the app key and token that ezToken later returns.
            DartSide.call(main, "init", mapOf(
                "project_info" to """{"id":"lab","ez_app_key":"key-1","ez_app_token":"token-1"}""", "phone" to "138"))
        }
        return main
    }

    private fun startMonitor(main: MainActivity, sound: Boolean = true): MonitorActivity {
        val answer = DartSide.call(main, "start_monitor", mapOf("endpoint_id" to "ep-01", "project_id" to "lab",
            "devices" to devices, "endpoint" to """{"name":"一号楼"}""", "camera_sound" to sound))
        // start_monitor answers 1 and starts MonitorActivity, which open then creates with its
        // surface.
        assertEquals(1, answer.value)
        return DartSide.open(shadowOf(app).nextStartedActivity) as MonitorActivity
    }

    private fun names(activity: android.app.Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.monitor_list)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun errorText(activity: android.app.Activity) =
        activity.findViewById<TextView>(R.id.error_text).text.toString()

    private fun playerLog() = ShadowLog.getLogsForTag("EZPlayer").map { it.msg }

    @Test
    fun initKeepsTheConfigAndInitialisesTheSdk() {
        val main = main(withInit = true)

        assertEquals("token-1", MidwareHelper.ezToken())
        assertEquals("lab", MidwareHelper.configure!!.getString("id"))
        // With the SDK initialised and a token, a camera plays.
        assertEquals(3, startMonitor(main).status)
    }

    @Test
    fun startMonitorListsPlaysSwitchesTogglesAndCloses() {
        val monitor = startMonitor(main(withInit = true), sound = true)

        // Only the two cameras are listed, named from their own name field.
        assertEquals(listOf("大门", "走廊"), names(monitor))
        assertEquals(3, monitor.status)
        assertEquals("", errorText(monitor))
        // The first, a hub camera, is played by hub serial and index, H1/1.
        assertEquals("EZPlayer(H1/1)", monitor.player.toString())
        // camera_sound true makes the player open its sound.
        assertTrue(playerLog().contains("EZPlayer(H1/1) openSound"))

        monitor.findViewById<RecyclerView>(R.id.monitor_list).getChildAt(1).performClick()
        DartSide.settle()
        // Clicking the second row switches to the slb camera, whose player is built from its vcode
        // and serial.
        assertEquals("EZPlayer(ezopen://V2@open.ys7.com/D2/1.live)", monitor.player.toString())
        assertEquals(3, monitor.status)

        val operate = monitor.findViewById<View>(R.id.operateLayout)
        // Each tap on the surface toggles the operate layout between INVISIBLE and VISIBLE.
        monitor.findViewById<View>(R.id.playSurface).performClick()
        assertEquals(View.INVISIBLE, operate.visibility)
        monitor.findViewById<View>(R.id.playSurface).performClick()
        assertEquals(View.VISIBLE, operate.visibility)

        monitor.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(monitor.isFinishing)
    }

    @Test
    fun cameraSoundOffClosesTheSound() {
        startMonitor(main(withInit = true), sound = false)

        assertTrue(playerLog().contains("EZPlayer(H1/1) closeSound"))
        assertFalse(playerLog().any { it.endsWith("openSound") })
    }

    @Test
    fun withoutATokenTheErrorCodeMessageShows() {
        // Without init there is no token, so play fails with the 110002 message and the page keeps
        // status 1.
        val monitor = startMonitor(main(withInit = false))

        // The error text may arrive later, so the test polls for it first.
        DartSide.until { errorText(monitor) == EzOpenHelper.ERROR_CODE[110002] }
        assertEquals(EzOpenHelper.ERROR_CODE[110002], errorText(monitor))
        assertEquals(1, monitor.status)
    }

    @Test
    fun aLostConnectionStopsPlay() {
        val monitor = startMonitor(main(withInit = true))
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Removing the active network and broadcasting CONNECTIVITY_ACTION is how the page learns
        // that the connection dropped.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        DartSide.settle()

        assertEquals(4, monitor.status)
        // The released player is not played again when the surface changes.
        monitor.surfaceChanged(monitor.findViewById<SurfaceView>(R.id.playSurface).holder, 0, 1, 1)
        DartSide.settle()
        assertEquals(4, monitor.status)
    }

    @Test
    fun aRowBoundAgainForANamedCameraShows() {
        val adapter = MonitorInfoAdapter(app) {}
        // The first camera has no name; the second is named.
        adapter.monitorList.addAll(listOf(DeviceCamera(), DeviceCamera().apply { name = "走廊" }))
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)

        adapter.onBindViewHolder(holder, 0)
        // A nameless camera's row is hidden, and binding the same holder to a named camera makes
        // it visible again.
        assertEquals(View.INVISIBLE, holder.itemView.visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.visibility)
    }

    @Test
    fun fireLocationPlaysTurnsTheCameraTogglesAndTakesItsEndpointsData() {
        val main = main(withInit = true)
        // A monitor page is started before the fire page, so both are open.
        startMonitor(main)
        DartSide.call(main, "fire_location", mapOf("endpoint_id" to "ep-01", "project_id" to "lab", "devices" to devices))
        val fire = DartSide.open(shadowOf(app).nextStartedActivity) as FireMonitorActivity

        assertEquals(listOf("大门", "走廊"), names(fire))
        val adapter = fire.findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter
        assertEquals(listOf("ep-01", "ep-01"), adapter.monitorList.map { it.endpointID })
        assertEquals(3, fire.status)

        // Clicking row 0 selects the hub camera, so the PTZ commands name H1/1.
        fire.findViewById<RecyclerView>(R.id.monitor_list).getChildAt(0).performClick()
        DartSide.settle()
        val t = SystemClock.uptimeMillis()
        // A 200 px drag to the right with no vertical change gives a right PTZ START, then a STOP.
        fire.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        fire.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200f, 100f, 0))
        fire.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300f, 100f, 0))
        val ptz = { ShadowLog.getLogsForTag("EZOpenSDK").map { it.msg } }
        DartSide.until { ptz().size == 2 }
        assertEquals(listOf("controlPTZ H1/1 EZPTZCommandRight EZPTZActionSTART 1",
            "controlPTZ H1/1 EZPTZCommandRight EZPTZActionSTOP 0"), ptz())

        val operate = fire.findViewById<View>(R.id.operateLayout)
        // A touch that goes down and up at one point, 50 ms apart, counts as a tap and hides the
        // operate layout.
        fire.onTouchEvent(MotionEvent.obtain(t + 1000, t + 1000, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        fire.onTouchEvent(MotionEvent.obtain(t + 1000, t + 1050, MotionEvent.ACTION_UP, 50f, 50f, 0))
        DartSide.settle()
        assertEquals(View.INVISIBLE, operate.visibility)

        val log = { ShadowLog.getLogsForTag(FireMonitorActivity::class.java.name).map { it.msg } }
        // An EventBus post for the page's own endpoint is taken for the UI; one for ep-02 is
        // logged as the wrong endpoint.
        EventBus.getDefault().post(JSONObject("""{"endpoint_id":"ep-01","records":{"pan":90000,"title":4500,"distance":58}}"""))
        assertTrue(log().any { it.startsWith("prepare to update data to ui") })
        assertFalse(log().contains("wrong endpoint."))
        EventBus.getDefault().post(JSONObject("""{"endpoint_id":"ep-02"}"""))
        assertTrue(log().contains("wrong endpoint."))
    }

    @Test
    fun formatCameraListRules() {
        val devices = """[
            {"id":"a#CAMERA","name":"A","serial":"S","hub_serial":"H","hub_index":0,"connect_type":"slb","vcode":"v"},
            {"id":"b","type":"camera","serial":"S","hub_serial":"H","hub_index":2,"connect_type":"SLB","vcode":"v"},
            {"id":"c","type":"meter","serial":"S","hub_serial":"H","hub_index":0,"connect_type":"slb","vcode":"v"}]"""
        // Project id gjjkzx shifts every hub index up by one; lab keeps them as given.
        val shifted = MidwareHelper.formatCameraList("gjjkzx", "ep", devices, """{"name":"楼"}""")
        val plain = MidwareHelper.formatCameraList("lab", "ep", devices, """{"name":"楼"}""")

        // a has no type, but its id holds #CAMERA; b has type camera; c, a meter, is dropped.
        assertEquals(listOf("a#CAMERA", "b"), plain.map { it.id })
        assertEquals(listOf(0, 2), plain.map { it.hubIndex })
        assertEquals(listOf(1, 3), shifted.map { it.hubIndex })
        // A device without a name takes the endpoint JSON's name.
        assertEquals(listOf("A", "楼"), plain.map { it.name })
        // Lowercase slb gives SLB, while b, with uppercase SLB and hub index 2, gives HUB.
        assertEquals(listOf(DeviceCamera.CameraConnectType.SLB, DeviceCamera.CameraConnectType.HUB), plain.map { it.connectType })
    }

    @Test
    fun playFailureMessages() {
        val monitor = startMonitor(main(withInit = true))

        // 120002 is in ERROR_CODE, so its message shows.
        monitor.dealPlayErrorCode(120002)
        DartSide.until { errorText(monitor) == "设备不存在" }
        assertEquals("设备不存在", errorText(monitor))
        // 42 is not in ERROR_CODE, so the fallback text shows.
        monitor.dealPlayErrorCode(42)
        DartSide.until { errorText(monitor) == "未知异常" }
        assertEquals("未知异常", errorText(monitor))
    }

    @Test
    fun playStatusGuards() {
        val failed = startMonitor(main(withInit = false))
        // Not playing (status 1): a lost connection has nothing to stop.
        failed.onNetworkConnectionChanged(false)
        assertEquals(1, failed.status)

        val playing = startMonitor(main(withInit = true))
        // Log lines ending in startRealPlay are counted before and after a second startRealPlay.
        val starts = playerLog().count { it.endsWith("startRealPlay") }
        playing.startRealPlay()
        // Calling startRealPlay while already playing starts nothing new and leaves the error text
        // empty.
        assertEquals(starts, playerLog().count { it.endsWith("startRealPlay") })
        assertEquals("", errorText(playing))
        playing.onNetworkConnectionChanged(false)
        // A lost connection moves a playing page to status 4, unlike the failed page above.
        assertEquals(4, playing.status)
    }
}
