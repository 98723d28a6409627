/*
 * Shows a full-screen live view of cameras through EZOpenSDK, with a list of cameras to switch
 * between. onCreate sets up the list adapter and surface callbacks. initSDK then fills the list
 * with four dummy test cameras or with cameras parsed from intent extras, and creates an EZPlayer
 * for the first one. Playback is tracked by the integer status field: startRealPlay sets it to 1,
 * EzHandler sets it to 3 when the SDK reports success, and stopRealPlay sets it to 4. Surface
 * creation and change, camera selection, onStop and network loss start or stop playback through
 * those two methods, and the player is recreated on each camera switch.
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
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.PermissionUtils
import com.cynonex.digital_laboratory.R
import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZPlayer
import com.videogo.util.LogUtil

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_monitor.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MonitorActivity : Activity(), SurfaceHolder.Callback,
    NetBroadcastReceiver.ConnectivityReceiverListener {
    val TAG = MonitorActivity::class.java.name

    /**
     * Access token read from MidwareHelper in the non-test branch of initSDK and handed to
     * EZOpenSDK; it stays empty in test mode.
     */
    var token: String = ""
    /**
     * Read by saveBitmap and takeScreenshot to name the image; both require it and its endpoint to
     * be non-null.
     */
    var selectMonitorInfo: DeviceCamera? = null
    /**
     * Current player, replaced by createOpenEZPlayer or the test branch of onMonitorInfoSelect and
     * set to null on network loss, so every use goes through a safe call.
     */
    var player: EZPlayer? = null

    /**
     * Created after the player in initSDK and holds the activity only weakly.
     */
    private var handler: EzHandler? = null // 处理播放事件
    var status: Int = 0 // 0 none, 1 playing, 3 success, 4 stop

    /**
     * Companion fields are shared by all instances and keep their values after the activity is
     * destroyed; endpointID is set in initSDK and cameraID in createOpenEZPlayer.
     */
    companion object {
        var endpointID: String = ""
        var cameraID   : String = ""
    }

    private var cameraList: ArrayList<DeviceCamera> = arrayListOf()

    /**
     * Set only in test mode, to the first dummy camera's id.
     */
    private var v_name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, otherwise the framework throws; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_monitor)
        // Assigns this activity as the receiver's static listener, replacing whatever listener was
        // set before.
        NetBroadcastReceiver.connectivityReceiverListener = this

        // initComponent must come first because initSDK casts monitor_list.adapter to
        // MonitorInfoAdapter and fills it.
        initComponent()
        initSDK()
    }

    override fun onStart() {
        super.onStart()

        Log.d(TAG, ">>>> onStart")
    }

    override fun onDestroy() {
        Log.d(TAG, ">>>> onDestroy")
        super.onDestroy()

        // Queued messages are removed first, then the player is released.
        handler?.removeCallbacksAndMessages(null)
        player?.release()
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, ">>>> onResume")
    }

    override fun onStop() {
        super.onStop()

        Log.d(TAG, ">>>> onStop")

        // Stops only when status is 3; while loading (status 1) this call does nothing.
        stopRealPlay()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        player?.setSurfaceHold(holder)
        Log.d(TAG, "surface changed")

        // startRealPlay returns at once when status is 3, so repeated size changes during playback
        // do not restart the stream.
        startRealPlay()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setSurfaceHold(holder)
        Log.d(TAG, "surface create")

        // Only the first surface (status 0) starts play here; after a stop (status 4), the
        // surfaceChanged call that always follows creation restarts it.
        if (status == 0) {
            Log.d(TAG, "surface created")
            startRealPlay()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaches the surface; status is left as it was.
        player?.setSurfaceHold(null)
        Log.d(TAG, "surface destroyed")
    }

    // ConnectivityReceiverListener function
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Nothing happens on reconnect: the player stays null until a camera is selected again,
        // and startRealPlay does nothing while it is null.
        if (!isConnected) {
            stopRealPlay()
            player?.release()
            player = null
        }
    }

    fun dealPlayErrorCode(ecode: Int) {
        // Looks up the SDK error code in EzOpenHelper.ERROR_CODE; codes not in the map show a
        // fixed generic message.
        if (EzOpenHelper.ERROR_CODE.containsKey(ecode)) {
            showErrorMessage(EzOpenHelper.ERROR_CODE[ecode] as String)
        } else {
            showErrorMessage("未知异常")
        }
    }

    fun showErrorMessage(msg: String) {
        // doAsync plus uiThread moves the assignment onto the UI thread, so callers on any thread
        // can use this method.
        doAsync {
            uiThread {
                error_text.text = msg
            }
        }
    }

    private fun initComponent() {
        // Selecting a row calls onMonitorInfoSelect through the bound method reference.
        monitor_list.adapter = MonitorInfoAdapter(this, this::onMonitorInfoSelect)
        monitor_list.layoutManager = LinearLayoutManager(this)

        // initComponent surface view listener
        playSurface.holder.addCallback(this)

        btn_close.setOnClickListener {
            finish()
        }
        playSurface.setOnClickListener {
            // Tapping the video toggles the controls; INVISIBLE hides them but keeps their layout
            // space.
            if (operateLayout.isShown) {
                // hide
                operateLayout.visibility = View.INVISIBLE
            } else {
                // show
                operateLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun initSDK() {
        // Test mode uses four dummy list entries and one fixed device serial; otherwise the token
        // and camera list come from MidwareHelper and intent extras.
        if (EzOpenHelper.isTest) {
            EZOpenSDK.initLib(application, EzOpenHelper.appKey)
            Log.d(TAG, "appkey: ${EzOpenHelper.appKey}")
            Log.d(TAG, "token: ***")

            // test dummy data
            for (i in 1..4) {
                // Dummy cameras differ only by hubIndex 1 to 4, which onMonitorInfoSelect uses as
                // the channel of the test device.
                val camera = DeviceCamera()
                camera.hubIndex = i
                camera.id = "测试监控: $i"
                cameraList.add(camera)
            }
            (monitor_list.adapter as MonitorInfoAdapter).monitorList.addAll(cameraList)
            (monitor_list.adapter as MonitorInfoAdapter).updateUI()

            EZOpenSDK.getInstance().setAccessToken(EzOpenHelper.accessToken)

            // Channel 1 is played first, matching the first dummy camera, whose hubIndex is 1.
            player = EZOpenSDK.getInstance().createPlayer(EzOpenHelper.testDeviceSerial, 1)
            v_name = cameraList[0].id

        } else {
            token = MidwareHelper.ezToken()

            Log.d(TAG, "monitorList>>>>>>>>>: token received")


            EZOpenSDK.getInstance().setAccessToken(token)

            // A missing extra becomes the literal string null, because Kotlin's toString on a null
            // value returns that text.
            endpointID = intent.getStringExtra("endpoint").toString()
            val project_id = intent.getStringExtra("project_id").toString()

            // The devices extra is a string that MidwareHelper parses into the camera list.
            cameraList = MidwareHelper.formatCameraList(
                    project_id,
                    endpointID,
                    intent.getStringExtra("devices").toString(),
                    endpointID)


            Log.d(TAG, "monitorList>>>>>>>>>: $endpointID --- ${cameraList}")

            // With an empty list no player is created, so player stays null and nothing plays.
            if (cameraList.isNotEmpty()) {
                (monitor_list.adapter as MonitorInfoAdapter).monitorList.addAll(cameraList)
                (monitor_list.adapter as MonitorInfoAdapter).updateUI()

                // refresh player
                val cameraInfo = cameraList[0]
                createOpenEZPlayer(cameraInfo)
            }
        }

        // connect to ezviz player
        handler = EzHandler(this)
        // The handler is created after the player in both branches, so it is attached here;
        // startRealPlay attaches it again to players created later.
        player?.setHandler(handler)
        player?.setSurfaceHold(playSurface.holder)
    }

    internal fun onMonitorInfoSelect(info: DeviceCamera) {
        // stopRealPlay acts only in status 3; when its stop succeeds, status becomes 4, which lets
        // the later startRealPlay proceed.
        stopRealPlay()
        if (EzOpenHelper.isTest) {
            player?.release()
            player = null

            Log.d(TAG, "switch camera: ${info.id}")

            player =
                EZOpenSDK.getInstance().createPlayer(EzOpenHelper.testDeviceSerial, info.hubIndex)
            player?.setHandler(handler)

            // Blocks the calling thread for 500 ms before starting the new player.
            SystemClock.sleep(500)
            startRealPlay()
        } else {
            // createOpenEZPlayer releases the old player; the handler and surface are attached
            // inside startRealPlay.
            createOpenEZPlayer(info)
            startRealPlay()
        }
    }

    fun handlePlaySucceed() {
        // Called from EzHandler on the SDK success message; status 3 makes startRealPlay ignore
        // further calls until a stop succeeds.
        status = 3
        error_text.text = ""

        // Sound is on only when the intent sets camera_sound to true; a missing extra means muted.
        val camera_sound = intent.getBooleanExtra("camera_sound", false)
        Log.d("start_monitorendpointID", camera_sound.toString())

        if (camera_sound) {
            player?.openSound()
        }else{
            player?.closeSound()
        }
    }

    private fun createOpenEZPlayer(info: DeviceCamera) {
        // The companion cameraID is updated before the new player is created.
        cameraID = info.id
        player?.release()

        player = null
        // HUB cameras are opened by hub serial and channel index; SLB cameras are opened by an
        // ezopen URL built from vCode and deviceSerial on live channel 1.
        player = when (info.connectType) {
            DeviceCamera.CameraConnectType.HUB -> {
                Log.d(
                    TAG,
                    "create player for hub: ${info.id}, hub_serial: ${info.hubSerial}, hub_index: ${info.hubIndex}, vcode: ${info.vCode}"
                )
                EZOpenSDK.getInstance().createPlayer(info.hubSerial, info.hubIndex)
            }
            DeviceCamera.CameraConnectType.SLB -> {
                Log.d(
                    TAG,
                    "create player for slb: ${info.id}, serial: ${info.deviceSerial}, index: ${info.vCode}"
                )
                Log.d(TAG, "ezopen://${info.vCode}@open.ys7.com/${info.deviceSerial}/1.live")
                EZOpenSDK.getInstance()
                    .createPlayerWithUrl("ezopen://${info.vCode}@open.ys7.com/${info.deviceSerial}/1.live")
            }
        }
        // Both kinds of player then receive vCode as the verify code.
        player?.setPlayVerifyCode(info.vCode)
    }

    fun startRealPlay() {
        // Status 3 means already playing; any other value, including 1 while loading, allows
        // another start request.
        if (status == 3)
            return

        Log.d(TAG, "startRealPlay >>>>> $player")
        if (player != null) {
            // The handler and surface are reattached every time because the player may have just
            // been recreated.
            player?.setHandler(handler)
            player?.setSurfaceHold(playSurface.holder)
            // A true return means only that the request was accepted; the success message from
            // EzHandler later sets status 3. On false, status and text stay unchanged.
            if (player?.startRealPlay() == true) {
                error_text.text = "请稍等，加载中..."
                Log.d(TAG, "startRealPlay >>>>1111> ")
                status = 1
            }
        }
    }

    private fun stopRealPlay() {
        // Only a confirmed playing stream is stopped; if stopRealPlay returns false, status stays
        // 3.
        if (status == 3) {
            if (player?.stopRealPlay() == true) {
                player?.closeSound()
                // closeSound runs a second time here so its result can be logged.
                Log.d("closeSound", player?.closeSound().toString())
                status = 4
            }
        }
    }


    private fun saveBitmap(bmp: Bitmap) {
        val permission: Int = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Without write permission, the request is fired and the method returns at once; this
        // bitmap is not saved, and neither callback retries.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "need request permission!")
            PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    Log.d(TAG, "granted")
                }

                override fun onDenied() {
                    Log.d(TAG, "denied")
                }
            }).request()
            return
        } else {
            Log.d(TAG, "permission: $permission")
        }

        val dirpath = PathUtils.getExternalPicturesPath()

        val date = java.util.Date()
        val currentTime: CharSequence =
            DateFormat.format("yyyy-MM-dd_hh-mm-ss", date)

        // The !! throws before the try when selectMonitorInfo or its endpoint is null, so that
        // exception reaches the caller.
        val filename = "${selectMonitorInfo?.endpoint!!.name}_${currentTime}" + ".jpg"
        val title = "$dirpath/$filename"
        Log.d(TAG, "path: $dirpath/$filename")
        try {
            val file = File(dirpath, filename)
            val fileOuts = FileOutputStream(file)

            // Quality 100 is the JPEG maximum.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOuts)

            fileOuts.flush()
            fileOuts.close()

            // Besides the file, the bitmap is inserted into MediaStore with the full path as its
            // title, and a scan broadcast registers the written file.
            MediaStore.Images.Media.insertImage(this.contentResolver, bmp, title, null)

            sendBroadcast(
                    Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)
                    )
            )
            "保存成功".toast(this)
        } catch (e: Exception) {
            // Write failures are only logged; no toast is shown.
            Log.d(TAG, "excepion: $e")
        }
    }

    fun takeScreen() {
        // 获取根布局
        val dView = window.decorView
        // The decor root view is drawn into an ARGB_8888 bitmap of its own size; createBitmap
        // throws if the view has not been laid out and its width or height is zero.
        val rootView = dView.rootView

        // 创建位图
        val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rootView.draw(canvas)

        saveBitmap(bitmap)
    }

    /**
     * Member extension usable only inside this activity; it shows the toast right away and returns
     * it.
     */
    fun Any.toast(context: Context, duration: Int = Toast.LENGTH_SHORT): Toast {
        return Toast.makeText(context, this.toString(), duration).apply { show() }
    }

    private fun takeScreenshot() {
        val date = java.util.Date()
        val currentTime: CharSequence =
                DateFormat.format("yyyy-MM-dd_hh:mm:ss", date)

        // Unlike saveBitmap, this writes to the external storage root with no permission check or
        // MediaStore insert, and the catch also covers the !! null case.
        try {
            // image naming and path on external storage, named after the endpoint
            val mPath: String = Environment.getExternalStorageDirectory().toString() +
                    "/" + "${selectMonitorInfo?.endpoint!!.name}_${currentTime}" + ".jpeg"

            // create bitmap screen capture
            val v1: View = window.decorView.rootView
            val bitmap = Bitmap.createBitmap(v1.width, v1.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)  // convert to canvas object
            v1.draw(canvas)

            val imageFile = File(mPath)
            val outputStream = FileOutputStream(imageFile)
            val quality = 100
            bitmap.compress(
                    Bitmap.CompressFormat.JPEG, quality,
                    outputStream
            )
            outputStream.flush()
            outputStream.close()  // write all data to file

            "保存成功".toast(this)
        } catch (e: Throwable) {
            // errors may come out of file handling
            e.printStackTrace()
        }
    }

    /**
     * Handler() without a looper binds to the looper of the creating thread, here the one running
     * onCreate.
     */
    private class EzHandler(activity: MonitorActivity) : Handler() {

        /**
         * Kept weak so queued SDK messages do not keep a finished activity alive; each use goes
         * through get() with a safe call and is skipped once the reference is cleared.
         */
        private val mActivity: WeakReference<MonitorActivity>

        val TAG = MonitorActivity::class.java.name


        /**
         * Named codes, matched alongside the literal codes below; several of them have empty
         * branches.
         */
        val MSG_PLAY_UI_UPDATE = 200

        val MSG_AUTO_START_PLAY = 202
        val MSG_CLOSE_PTZ_PROMPT = 203
        val MSG_HIDE_PTZ_DIRECTION = 204
        val MSG_HIDE_PAGE_ANIM = 205
        val MSG_PLAY_UI_REFRESH = 206
        val MSG_PREVIEW_START_PLAY = 207
        val MSG_SET_VEDIOMODE_SUCCESS = 105
        val MSG_SET_VEDIOMODE_FAIL = 106

        init {
            mActivity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // play failed
                103 -> {
                    // ErrorInfo is read only when obj is present; the failure is logged either
                    // way.
                    if (msg.obj != null) {
                        val errorInfo = msg.obj as ErrorInfo
                        mActivity.get()?.dealPlayErrorCode(errorInfo.errorCode)
                    }
                    Log.d(TAG, ">>> play failed. ${msg.obj}")
                }
                // play succeed
                102 -> {
                    mActivity.get()?.handlePlaySucceed()
                    Log.d(TAG, ">>> play succeed.")
                }
                113 -> Log.d(
                    TAG,
                    ">>> voice talk succeed."
                )
                115 -> Log.d(
                    TAG,
                    ">>> voice talk stopped."
                )
                114 -> {
                    val errorInfo = msg.obj as ErrorInfo
                    Log.d(TAG, ">>> voice talk fail.")
                }
                MSG_SET_VEDIOMODE_SUCCESS -> Log.d(
                        TAG,
                        ">>> videomode succeed."

                )
                MSG_SET_VEDIOMODE_FAIL -> Log.d(
                        TAG,
                        ">>> videomode failed."
                )
                124 ->                     Log.d(
                        TAG,
                        ">>> ptz set fail."
                )
                // video size changed, obj is "width:height"
                134 -> {
                    LogUtil.d(TAG, "MSG_VIDEO_SIZE_CHANGED")

                    try {
                        // For obj 1920:1080, the split gives 1920 and 1080, so width is 1920 and
                        // height is 1080; the values are only logged, and a bad format is caught.
                        val szVideoResolutionWinSize: String = msg.obj as String
                        val regex = Regex(":")
                        val windowSizes = regex.split(szVideoResolutionWinSize, 0)
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                        val videoWidth = windowSizes[0].toInt()
                        val videoHeight = windowSizes[1].toInt()
                        Log.d(TAG, "video width: $videoWidth height: $videoHeight")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // loading progress
                100 -> Log.d(TAG, ">>> load: 20%")
                127 -> Log.d(TAG, ">>> load: 80%")
                126 -> Log.d(TAG, ">>> load: 60%")
                125 -> Log.d(TAG, ">>> load: 40%")

                MSG_PLAY_UI_UPDATE -> {
                }
                // stream type info
                300 -> Log.d(
                    TAG,
                    ">>> stream type: ${msg.arg1}"
                )

                // Both auto-start and preview-start just call startRealPlay, which is skipped
                // while status is 3.
                MSG_AUTO_START_PLAY -> mActivity.get()?.startRealPlay()
                MSG_CLOSE_PTZ_PROMPT -> {
                }
                MSG_HIDE_PTZ_DIRECTION -> {
                }
                MSG_HIDE_PAGE_ANIM -> {
                }
                MSG_PLAY_UI_REFRESH -> {
                }
                MSG_PREVIEW_START_PLAY -> mActivity.get()?.startRealPlay()
            }
        }
    }

    fun onMqttRtData(data: Map<String, String>) {

    }
}
