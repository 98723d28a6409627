/*
 * Shows a full-screen live video view for one selected camera of an endpoint. It also offers a
 * camera list to switch between, fling gestures that pan or tilt the camera, and screen capture to
 * a JPEG. onCreate sets up the list adapter first, then initSDK either builds four test cameras or
 * parses the cameras passed in the intent, and creates an EZPlayer for the first one. Playback
 * starts from the surface callbacks or from a list pick, and player events arrive as messages on
 * EzHandler, which moves the integer status from 1 (start requested) to 3 (playing) or shows error
 * text. Real-time JSON records come in through EventBus and are accepted only for the endpoint
 * held in the companion object.
 */
package com.cynonex.digital_laboratory.monitor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.PathUtils
import com.cynonex.digital_laboratory.EnvpApplication
import com.cynonex.digital_laboratory.R
import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZPlayer
import com.videogo.util.LogUtil

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * 火场监控
 */
class FireMonitorActivity : Activity(), SurfaceHolder.Callback,
    NetBroadcastReceiver.ConnectivityReceiverListener, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    /**
     * Fed by onTouchEvent; this activity is both its gesture listener and its double-tap listener.
     */
    private lateinit var gestureDetector: GestureDetectorCompat

    /**
     * Created in initSDK and handed to every player through setHandler, so a player that is
     * created later still reports to it once startRealPlay runs.
     */
    private var handler: EzHandler? = null
    var player: EZPlayer? = null            //player 是EZPlayer类的实例
    var selectMonitorInfo: DeviceCamera? = null
    /**
     * Playback state: 0 before any start, 1 after startRealPlay is accepted, 3 after the
     * play-succeeded message, 4 after a stop succeeds. startRealPlay is skipped at 3, and
     * stopRealPlay acts only at 3.
     */
    var status = 0
    val TAG = FireMonitorActivity::class.java.name
    var token = ""
    private var cameraList = arrayListOf<DeviceCamera>()
    /**
     * Set only in the test branch of initSDK, to the first test camera's id.
     */
    private var v_name = ""

    /**
     * Shared by all instances: endpointID filters incoming real-time records, and cameraID is
     * overwritten on every player creation.
     */
    companion object {
        var endpointID = ""
        var cameraID = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_fire_monitor)
        EnvpApplication.instance().addActivity(this)
        NetBroadcastReceiver.connectivityReceiverListener = this

        gestureDetector = GestureDetectorCompat(this, this)
        gestureDetector.setOnDoubleTapListener(this)

        // Must come before initSDK, because initSDK casts the RecyclerView adapter to
        // MonitorInfoAdapter, and that adapter is only set in initComponent; without it the cast
        // would fail on null.
        initComponent()
        initSDK()
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, ">>>> onStart")
        // The check keeps a second onStart from registering the same subscriber twice, which
        // EventBus rejects.
        if (!EventBus.getDefault()
                .isRegistered(this)
        ) {
            EventBus.getDefault()
                .register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, ">>>> onStop")
        // Only stops a stream whose status is 3; the player itself stays allocated until onDestroy
        // or a network loss.
        stopRealPlay()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, ">>>> onResume")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        player?.setSurfaceHold(holder)
        Log.d(TAG, "surface changed")
        // Runs on every size change; startRealPlay returns early once status is 3, so an already
        // playing stream is not restarted.
        startRealPlay()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setSurfaceHold(holder)
        Log.d(TAG, "surface create")

        // Only the first surface creation auto-starts play. Later creations, after status has
        // moved on, leave restarting to surfaceChanged.
        if(status == 0){
            Log.d(TAG, "surface created")
            startRealPlay()
            (findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter).updateUI()
        }
    }

    override fun onDestroy() {
        Log.d(TAG, ">>>> onDestroy")
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Drops pending player messages so none are handled after teardown.
        handler?.removeCallbacksAndMessages(null)
        player?.release()
    }

    /**
     * On disconnect the player is released and dropped; picking a camera creates a new one.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (!isConnected) {
            // Stop runs before release so a playing stream (status 3) is stopped on the old player
            // first.
            stopRealPlay()
            player?.release()
            player = null
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaches the player from a surface that is no longer valid; the next surfaceCreated or
        // startRealPlay attaches the new holder.
        player?.setSurfaceHold(null)
        Log.d(TAG, "surface destroyed")

    }

    /**
     * Delivered on the main thread by EventBus, for any posted JSONObject.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttRtJsonData(json: JSONObject) {
        Log.d(TAG, "prepare to update data to ui: $json")
        // getString throws JSONException if endpoint_id is missing. Records for any endpoint other
        // than the one this screen opened are dropped.
        if (json.getString("endpoint_id") != endpointID) {
            Log.w(TAG, "wrong endpoint.")
            return
        }
        val jsonObject = json.getJSONObject("records")
        syncInfo(jsonObject)
    }

    fun dealPlayErrorCode(ecode: Int) {
        // Looks the SDK error code up in EzOpenHelper.ERROR_CODE; a code with no entry shows the
        // generic unknown-error text.
        if (EzOpenHelper.ERROR_CODE.containsKey(ecode)) {
            showErrorMessage(EzOpenHelper.ERROR_CODE[ecode] as String)
        } else {
            showErrorMessage("未知异常")
        }
    }

    fun showErrorMessage(msg: String) {
        // Moves the text update onto the UI thread, so this can be called from the handler or a
        // worker thread.
        doAsync {
            uiThread {
                findViewById<AppCompatTextView>(R.id.error_text).text = msg
            }
        }
    }

    /**
     * 初始化萤石云SDK
     *
     */
    private fun initSDK() {
        EZOpenSDK.showSDKLog(true)
        EZOpenSDK.enableP2P(false)

        // The test branch uses a fixed app key, token and device serial and fakes four cameras on
        // channels 1 to 4. The other branch builds the list from intent extras.
        if (EzOpenHelper.isTest) {
            EZOpenSDK.initLib(this.application, EzOpenHelper.appKey)
            Log.d(TAG, "appkey: ${EzOpenHelper.appKey}")
            for (i in 1..4) {
                val camera = DeviceCamera()
                camera.hubIndex = i
                camera.id = "测试监控: $i"
                cameraList.add(camera)
            }
            (findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter).monitorList.addAll(
                cameraList
            )
            (findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter).updateUI()
            // The token is set before createPlayer, so the player is created under that account.
            EZOpenSDK.getInstance().setAccessToken(EzOpenHelper.accessToken)

            //创建EZOPenPlayer，播放器
            player = EZOpenSDK.getInstance()
                .createPlayer(EzOpenHelper.testDeviceSerial, 1)
            v_name = cameraList[0].id
        } else {
            // A missing intent extra comes back as null and toString turns it into the text
            // "null", which then flows into formatCameraList and endpointID.
            token = MidwareHelper.ezToken()
            EZOpenSDK.getInstance().setAccessToken(token)
            endpointID = intent.getStringExtra("endpoint").toString()
            val projectID = intent.getStringExtra("project_id").toString()
            val devices = intent.getStringExtra("devices").toString()

            cameraList = MidwareHelper.formatCameraList(projectID, endpointID, devices,
                MonitorActivity.endpointID)
            Log.d(TAG, "monitorList: $cameraList")
            // With an empty list no player is created, and the player calls below do nothing
            // because player is null.
            if (cameraList.isNotEmpty()) {
                (findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter).monitorList.addAll(
                    cameraList
                )
                (findViewById<RecyclerView>(R.id.monitor_list).adapter as MonitorInfoAdapter).updateUI()
                createOpenEZPlayer(cameraList[0])
            }
        }
        // Created here on the main thread, so its messages are handled on the main looper.
        handler = EzHandler(this)
        player?.setHandler(handler)
        player?.setSurfaceHold(findViewById<SurfaceView>(R.id.playSurface).holder)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches not consumed by child views reach here; a detected gesture ends handling, and
        // anything else goes to the default Activity behaviour.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDown(event: MotionEvent): Boolean {
        Log.d(TAG, "onDown: $event")
        // Returning true reports the down event as handled, so the detector can go on to report
        // scrolls, flings and taps.
        return true
    }

    override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        Log.d(TAG, "onFling: vx: $velocityX, vy: $velocityY")
        // Thresholds are in pixels per second and are checked in order right, left, down, up. A
        // fling with vx 2000 and vy 2000 therefore only pans right. Each branch sends START, waits
        // 500 ms on a background thread, then sends STOP, so the move lasts about half a second.
        if (velocityX > 1500f) {       //向右快滑
            doAsync {
                // Passes 1 as the final argument on START and 0 on STOP. selectMonitorInfo is set
                // only in onMonitorInfoSelect, and the !! throws inside the background task if no
                // camera has been picked.
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTART, 1)
                Thread.sleep(500)
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTOP, 0)
            }
            return true
        }
        if (velocityX < -1500f) {       //向左快滑
            doAsync {
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTART, 1)
                Thread.sleep(500)
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTOP, 0)
            }
            return true
        }
        if (velocityY > 1500f) {       //向下快滑
            doAsync {
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTART, 1)
                Thread.sleep(500)
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTOP, 0)
            }
            return true
        }
        if (velocityY < -1500f) {       //向上快滑
            doAsync {
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTART, 1)
                Thread.sleep(500)
                EZOpenSDK.getInstance().controlPTZ(
                    selectMonitorInfo!!.hubSerial,
                    selectMonitorInfo!!.hubIndex,
                    EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTOP, 0)
            }
            return true
        }
        // A slower fling still counts as handled, but it moves nothing.
        return true
    }

    override fun onLongPress(event: MotionEvent) {
        Log.d(TAG, "onLongPress: $event")
    }

    override fun onScroll(event1: MotionEvent, event2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        Log.d(TAG, "onScroll: dx: $distanceX, dy: $distanceY")
        return true
    }

    override fun onShowPress(event: MotionEvent) {
        Log.d(TAG, "onShowPress: $event")
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        Log.d(TAG, "onSingleTapUp: $event")
        return true
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        Log.d(TAG, "onDoubleTap: $event")
        return true
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        Log.d(TAG, "onDoubleTapEvent: $event")
        return true
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        Log.d(TAG, "onSingleTapConfirmed: $event")
        // isShown is also false when a parent is hidden. INVISIBLE keeps the layout's space, so
        // the video area does not shift when the controls are toggled.
        if (findViewById<LinearLayout>(R.id.operateLayout).isShown) {
            findViewById<LinearLayout>(R.id.operateLayout).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.operateLayout).visibility = View.VISIBLE
        }
        return true
    }

    private class EzHandler(activity: FireMonitorActivity) : Handler() {
        /**
         * Holds the activity weakly, so queued messages do not keep a finished activity alive;
         * every call goes through get() and is skipped once it is gone.
         */
        private val mActivity = WeakReference(activity)
        val TAG = FireMonitorActivity::class.java.name

        val MSG_SET_VEDIOMODE_SUCCESS = 105
        val MSG_SET_VEDIOMODE_FAIL = 106
        val MSG_PLAY_UI_UPDATE = 200
        val MSG_AUTO_START_PLAY = 202
        val MSG_CLOSE_PTZ_PROMPT = 203
        val MSG_HIDE_PTZ_DIRECTION = 204
        val MSG_HIDE_PAGE_ANIM = 205
        val MSG_PLAY_UI_REFRESH = 206
        val MSG_PREVIEW_START_PLAY = 207


        override fun handleMessage(msg: Message) {
            val what = msg.what
            // The log names 134 as the video-size message. Its payload is a "width:height" string,
            // so "1920:1080" parses to 1920 and 1080; a bad payload is caught and printed.
            if (what == 134) {
                //解析视频宽高
                LogUtil.d(TAG, "MSG_VIDEO_SIZE_CHANGED")
                try {
                    val vedioParam = msg.obj as String
                    val strVideo = vedioParam.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val videoWidth = Integer.parseInt(strVideo[0])
                    val videoHeight = Integer.parseInt(strVideo[1])
                    Log.d(TAG, "video width: $videoWidth height: $videoHeight")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (what == 100) {
                Log.d(TAG, ">>> load: 20%")
            } else if (what == 125) {
                Log.d(TAG, ">>> load: 40%")
            } else if (what == 126) {
                Log.d(TAG, ">>> load: 60%")
            } else if (what == 127) {
                Log.d(TAG, ">>> load: 80%")
            } else if (what == 102) {
                // The play-succeeded message sets status to 3 and clears the loading text.
                mActivity.get()?.handlePlaySucceed()
                Log.d(TAG, ">>> play succeed.")
            } else if (what == 103) {
                // A failure message without an ErrorInfo payload is only logged and shows no error
                // text.
                if (msg.obj != null) {
                    val info = msg.obj as ErrorInfo
                    mActivity.get()?.dealPlayErrorCode(info.errorCode)
                }
                Log.d(TAG, ">>> play failed. ${msg.obj}")
            } else if (what == MSG_SET_VEDIOMODE_SUCCESS) {
                Log.d(TAG, ">>> videomode succeed.")
            } else if (what == MSG_SET_VEDIOMODE_FAIL) {
                Log.d(TAG, ">>> videomode failed.")
            } else if (what == 124) {
                Log.d(TAG, ">>> ptz set fail.")
            } else if (what == 113) {
                Log.d(TAG, ">>> voice talk succeed.")
            } else if (what == 115) {
                Log.d(TAG, ">>> voice talk stopped.")
            } else if (what == 114) {
                val info = msg.obj as ErrorInfo
                Log.d(TAG, ">>> voice talk fail.")
            } else if (what == MSG_PLAY_UI_UPDATE) {
            } else if (what == MSG_AUTO_START_PLAY) {
                // Both start messages go through startRealPlay, so they are ignored while status
                // is 3.
                mActivity.get()?.startRealPlay()
            } else if (what == MSG_CLOSE_PTZ_PROMPT) {
            } else if (what == MSG_HIDE_PTZ_DIRECTION) {
            } else if (what == MSG_HIDE_PAGE_ANIM) {
            } else if (what == MSG_PLAY_UI_REFRESH) {
            } else if (what == MSG_PREVIEW_START_PLAY) {
                mActivity.get()?.startRealPlay()
            } else if (what == 300) {
                // For this message arg1 carries the stream type, which is only logged.
                Log.d(TAG, ">>> stream type: ${msg.arg1}")
            }
        }
    }

    private fun initComponent() {
        // Row selection is routed to onMonitorInfoSelect through a function reference.
        findViewById<RecyclerView>(R.id.monitor_list).adapter = MonitorInfoAdapter(this, ::onMonitorInfoSelect)
        findViewById<RecyclerView>(R.id.monitor_list).layoutManager = LinearLayoutManager(this)
        // This activity gets the surface lifecycle callbacks that attach the player and start
        // play.
        findViewById<SurfaceView>(R.id.playSurface).holder.addCallback(this)
        findViewById<Button>(R.id.btn_close).setOnClickListener {
            finish()
        }
    }

    /**
     * 读取实时数据中的 pan、title、distance 字段
     */
    private fun syncInfo(endpointRecords: JSONObject) {
        // getInt throws JSONException if a field is absent or not numeric, and that exception
        // propagates out of onMqttRtJsonData.
        val pan = endpointRecords.getInt("pan")
        val title = endpointRecords.getInt("title")
        val distance = endpointRecords.getInt("distance")
    }

    internal fun onMonitorInfoSelect(info: DeviceCamera) {
        Log.e(TAG, "onMonitorInfoSelect: ${info.name}")
        selectMonitorInfo = info
        // Stops the current stream first; this only happens if it reached status 3, which then
        // becomes 4 so the startRealPlay call below is not skipped.
        stopRealPlay()
        if(EzOpenHelper.isTest) {
            // In test mode the camera switch changes only the channel number (hubIndex) on the
            // same test device serial.
            player?.release()
            player = null
            Log.d(TAG, "switch camera: ${info.id}")
            player = EZOpenSDK.getInstance()
                .createPlayer(
                    EzOpenHelper.testDeviceSerial,
                    info.hubIndex
                )                //创建EZOPenPlayer，播放器
            player?.setHandler(handler)
            // Blocks the calling thread for 500 ms between creating the player and starting it.
            SystemClock.sleep(500)

            startRealPlay()
        } else {
            createOpenEZPlayer(info)
            startRealPlay()
        }
    }

    fun handlePlaySucceed() {
        // Setting status 3 is what later lets stopRealPlay act and makes startRealPlay return
        // early.
        status = 3
        findViewById<AppCompatTextView>(R.id.error_text).text = ""
    }

    private fun createOpenEZPlayer(info: DeviceCamera) {
        cameraID = info.id
        // The previous player is released before the new one replaces it, so only one player is
        // held at a time.
        player?.release()
        player = null
        // HUB cameras are addressed by hub serial plus channel index. SLB cameras get an ezopen
        // URL built from vCode and deviceSerial, always on channel 1, live.
        player = when(info.connectType){
            DeviceCamera.CameraConnectType.HUB -> {
                Log.d(TAG, "create player for hub: ${info.id}, hub_serial: ${info.hubSerial}, hub_index: ${info.hubIndex}")
                EZOpenSDK.getInstance().createPlayer(
                    info.hubSerial,
                    info.hubIndex
                )
            }
            DeviceCamera.CameraConnectType.SLB -> {
                Log.d(TAG, "create player for slb: ${info.id}, serial: ${info.deviceSerial}")
                EZOpenSDK.getInstance().createPlayerWithUrl("ezopen://${info.vCode}@open.ys7.com/${info.deviceSerial}/1.live")
            }
        }

        // The same vCode is applied for both connection types.
        player?.setPlayVerifyCode(info.vCode)
    }

    private fun buildUrl(info: DeviceCamera): String {
        // Builds the same URL as the SLB branch of createOpenEZPlayer.
        return "ezopen://${info.vCode}@open.ys7.com/${info.deviceSerial}/1.live"
    }

    fun startRealPlay() {
        if(status == 3){
            return
        }
        // With no player, nothing happens and status is unchanged.
        player?.run {
            // Re-sets the handler and surface on every start, because createOpenEZPlayer does not
            // set either on a new player.
            setHandler(handler)
            try {
                player?.setSurfaceHold(findViewById<SurfaceView>(R.id.playSurface).holder)
            } catch (e: Exception){
                Log.d(TAG, "startRealPlay >>>111>> e")
            }
            // status becomes 1 only when the SDK accepts the start; the move to 3 comes later
            // through the handler.
            if (player?.startRealPlay() == true) {
                findViewById<AppCompatTextView>(R.id.error_text).text = "请稍等，加载中..."
                Log.d(TAG, "startRealPlay >>>111>> ")
                status = 1
            }
        }
    }

    private fun stopRealPlay() {
        if (status == 3) {
            // A stop that the SDK rejects leaves status at 3.
            if (player?.stopRealPlay() == true) {
                status = 4
            }
        }
    }

    private fun initMonitorInfoUI() {
        runOnUiThread {
        }
    }

    private fun saveBitmap(bmp: Bitmap) {
        // The permission result is only logged; the write below is attempted either way, and
        // failures are handled by the catch.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "need request permission!")

        } else {
            Log.d(TAG, "permission: ${PackageManager.PERMISSION_GRANTED}")
        }
        val externalStorageDirectory = PathUtils.getExternalPicturesPath()
        val now = Date()
        val time = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now)
        // The file name is the selected camera's endpoint name plus a
        // year-month-day_hour-minute-second stamp, with a .jpg extension.
        val imageName = "${selectMonitorInfo?.endpoint!!.name}_$time.jpg"
        val p = externalStorageDirectory.toString() + "/" + imageName
        Log.d(TAG, "path: $externalStorageDirectory/$imageName")
        try {
            val file = File(externalStorageDirectory, imageName)
            val outputStream = FileOutputStream(file)
            // Quality 100 is the top of the 0 to 100 JPEG scale.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            // Adds a second copy of the same bitmap to the MediaStore, using the file path as its
            // title, in addition to the file written above.
            MediaStore.Images.Media.insertImage(
                this@FireMonitorActivity.contentResolver,
                bmp,
                p,
                null
            )
            // 通知图库更新
            val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            // Asks the media scanner to index the written file so it shows up in the gallery.
            scannerIntent.data = Uri.fromFile(file)
            sendBroadcast(scannerIntent)

            "保存成功".toast(this@FireMonitorActivity)
        } catch (e: Exception) {
            Log.d(TAG, "excepion: $e")
        }
    }

    fun takeScreen() {
        // Captures the whole window, including the list and the controls. The view must already be
        // laid out, because createBitmap throws on a width or height of 0.
        val v = this@FireMonitorActivity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        v.draw(canvas)
        saveBitmap(bitmap)
    }

    /**
     * Member extension: any receiver is shown through its toString, with a short duration by
     * default, and the shown toast is returned.
     */
    fun Any.toast(context: Context, duration: Int = Toast.LENGTH_SHORT): Toast {
        val toast = Toast.makeText(context, this.toString(), duration)
        toast.show()
        return toast
    }

    private fun takeScreenshot() {
        val now = Date()
        val currentTime = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now)
        try {
            // image naming and path  to include sd card  appending name you choose for file
            val mPath = Environment.getExternalStorageDirectory().toString() + "/" + selectMonitorInfo?.endpoint!!.name + "_" + currentTime + ".jpeg"

            // create bitmap screen capture
            val v = window.decorView.rootView
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            v.draw(canvas)

            val imageFile = File(mPath)
            val outputStream = FileOutputStream(imageFile)
            val quality = 100
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            "保存成功".toast(this)
        } catch (e: Throwable) {
            // Catches Throwable, so a missing selection, an I/O error or a failed bitmap
            // allocation is printed here and no toast is shown.
            e.printStackTrace()
        }
    }
}
