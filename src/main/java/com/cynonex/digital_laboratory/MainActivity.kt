/*
 * Hosts the Flutter UI and answers calls from Dart on one method channel. The calls cover
 * notification permission, push initialisation, launching the monitor screens, a one-shot location
 * lookup with reverse geocoding, and MinIO image upload and presigned-URL generation. The channel
 * must be created in configureFlutterEngine before the call handler is installed, and both the
 * handler and the local broadcast receiver assume it exists. The storage calls do their network
 * work on a new thread and post the reply back with runOnUiThread, because a Flutter result must
 * be answered on the main thread. Native-to-Dart traffic goes the other way through a local
 * broadcast that is forwarded while the activity is resumed.
 */
package com.cynonex.digital_laboratory

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Log
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.cynonex.digital_laboratory.monitor.FireMonitorActivity
import com.cynonex.digital_laboratory.monitor.MidwareHelper
import com.cynonex.digital_laboratory.monitor.MonitorActivity
import com.cynonex.envp.GlobalClass
import com.cynonex.envp.ImageList
import com.cynonex.envp.ImageMessage
import com.cynonex.envp.location.LocationObject
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.minio.GetPresignedObjectUrlArgs
import io.minio.MinioClient
import io.minio.PutObjectArgs
import io.minio.StatObjectArgs
import io.minio.credentials.StaticProvider
import io.minio.errors.MinioException
import io.minio.http.Method
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.locationManager

@Suppress("NAME_SHADOWING")
class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs, and every use asserts it non-null.
     */
    var methodChannel: MethodChannel? = null;
    private var lm: LocationManager? = null
    private var isNetworkEnabled: Boolean? = null
    private var isGPSEnabled: Boolean? = null
    private var locationServiceAvailable: Boolean? = null
    /**
     * A single object is reused across location calls, and each obtain_location overwrites its
     * latitude, longitude and locationName before serialising it to JSON.
     */
    private var loc: LocationObject = LocationObject()

    /**
     * The permission name is held as a literal so it compiles on SDKs without the constant, and it
     * is only checked or requested on API 33 (TIRAMISU) and above.
     */
    @SuppressLint("InlinedApi")
    val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /**
     * Flutter calls this when the engine attaches, and the channel name must match the one the
     * Dart side uses.
     */
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        methodChannel =
            flutterEngine.dartExecutor?.binaryMessenger?.let {
                MethodChannel(
                    it,
                    "com.cynonex.digital_laboratory.native"
                )
            }
        methodChannelListner()
    }


    /**
     * Forwards the broadcast's cid extra to Dart as "flutterMethodName" in a one-entry map, and
     * all three reply callbacks ignore the outcome.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.LOCAL_DATA_CHANGED") {
                // 接收到本地广播，在这里执行相应操作
                val cid = intent.getStringExtra("cid")
                val args: MutableMap<String, String> = HashMap()
                // A broadcast without a cid extra throws here because of the non-null assertion.
                args["cid"] = cid!!
                try {
                    methodChannel!!.invokeMethod(
                        "flutterMethodName",
                        args,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                            }

                            override fun notImplemented() {
                            }
                        })

                } catch (e: MinioException) {
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onResume() {
        super.onResume()

        // 注册本地广播接收器
        val filter = IntentFilter("com.example.LOCAL_DATA_CHANGED")
        // The receiver is added here and removed in onPause, so broadcasts sent while the activity
        // is not resumed never reach Dart.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onPause() {
        super.onPause()

        // 注销本地广播接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * Dispatches each Dart call by its method name, and an unlisted name does nothing.
     */
    private fun methodChannelListner() {
        val TAG = "call.method"
        methodChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "newNoticeChannel" -> {
                    requestNotificationPermission(this@MainActivity)
                }

                "noticeAuthority" -> {
                }

                "exitApp" -> {
                    // Hands Dart the current flag and then clears it, so two calls in a row after
                    // a notification click return true and then false.
                    val noticeClick = GlobalClass.noticeClick
                    Log.d(TAG, "minio>>>>>>>>>>init" + noticeClick)
                    result.success(noticeClick)
                    GlobalClass.noticeClick = false
                    Log.d(TAG, "GlobalClass.noticeClick" + GlobalClass.noticeClick)
                }

                //个推初始化
                "geTuiInit" -> {
                    // Push initialisation happens only when notifications are already enabled for
                    // the app.
                    if (PushManager.getInstance()
                            .areNotificationsEnabled(context)
                    ) {
                        PushManager.getInstance().initialize(context)
                    }
                }

                "geTuiId" -> {

                }

                "init" -> {
                    Log.d(TAG, "init")
                    val projectInfoString = call.argument<String>("project_info")
                    val phone = call.argument<String>("phone")
                    // Configuration runs only when both phone and project_info are supplied, and
                    // otherwise the call is silently ignored.
                    if (phone != null) {
                        if (projectInfoString != null) {
                            MidwareHelper.config(projectInfoString, phone)
                        }
                    }
                }

                "start_monitor" -> {
                    Log.d(TAG, "start_monitor")
                    //一个监控
                    result.success(1)
                    val end_point_id: String? = call.argument<String>("endpoint_id")
                    val projectId: String? = call.argument<String>("project_id")
                    val devices: String? = call.argument<String>("devices")
                    val cameraOn: Boolean? = call.argument<Boolean>("camera_sound")
                    val endpoint: String? = call.argument<String>("endpoint")
                    Log.d("start_monitorendpointID", "$cameraOn")
                    val intent = Intent(this@MainActivity, MonitorActivity::class.java)
                    intent.putExtra("endpoint", end_point_id)
                    intent.putExtra("project_id", projectId)
                    intent.putExtra("devices", devices)
                    intent.putExtra("endpoint", endpoint)
                    intent.putExtra("camera_sound", cameraOn)
                    Log.d("fsdfsdfsf", "start normal monitor of: $end_point_id")
                    startActivity(intent)
                }

                "fire_location" -> {
                    Log.d(TAG, "fire_location")
                    //一个监控
                    result.success(1)
                    val end_point_id: String? = call.argument<String>("endpoint_id")
                    val projectId: String? = call.argument<String>("project_id")
                    val devices: String? = call.argument<String>("devices")
                    Log.d("endpointID >>>", "$end_point_id")
                    // Launches FireMonitorActivity with only the endpoint, project_id and devices
                    // extras.
                    val intent = Intent(this@MainActivity, FireMonitorActivity::class.java)
                    intent.putExtra("endpoint", end_point_id)
                    intent.putExtra("project_id", projectId)
                    intent.putExtra("devices", devices)
                    startActivity(intent)
                }

                "obtain_location" -> {
                    Log.d("endpointID >>>", "obtain_location")
                    lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                        }
                    }
                    try {
                        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        // The provider choice follows this order: network is used whenever it is
                        // enabled, GPS only when network is off, and an error is returned when
                        // neither is on.
                        isGPSEnabled = locationManager.isProviderEnabled("gps")
                        isNetworkEnabled = locationManager.isProviderEnabled("network")
                        if (!isNetworkEnabled!! && !isGPSEnabled!!) {
                            // cannot get location
                            locationServiceAvailable = false
                            result.error("location", "no location provider is enabled", null)
                        } else {
                            locationServiceAvailable = true
                        }
                        if (isNetworkEnabled!!) {
                            if (locationManager != null) {
                                // With no cached network fix this assertion throws, and the catch
                                // below reports a "location" error.
                                val location: Location =
                                    locationManager.getLastKnownLocation("network")!!
                                val address = getAddress(location.latitude, location.longitude)

                                // Coordinates are sent as strings, e.g. a latitude of 31.2 becomes
                                // "31.2", and the address is empty when geocoding fails.
                                loc.latitude = "${location.latitude}"
                                loc.longitude = "${location.longitude}"
                                loc.locationName = address
                                val json: String = Gson().toJson(loc)
                                result.success(json)
                                Log.d("lc>  >>", "${location.longitude}")
                            }
                        }
                        // The extra check on network being off keeps this branch from sending a
                        // second reply after the network branch.
                        if (isGPSEnabled!! && !isNetworkEnabled!!) {
                            if (locationManager != null) {
                                val location: Location =
                                    locationManager.getLastKnownLocation("gps")!!
                                loc.latitude = "${location.latitude}"
                                loc.longitude = "${location.longitude}"
                                loc.locationName = getAddress(location.latitude, location.longitude)
                                result.success(Gson().toJson(loc))
                            }
                        }
                    } catch (e: Exception) {
                        System.out.print("Error creating location service: " + e.message)
                        result.error("location", e.message, null)
                    }
                }

                "minioput" -> {
                    val keyid = call.argument<String>("keyid")
                    val secret = call.argument<String>("sec")
                    val token = call.argument<String>("token")
                    val uid = call.argument<String>("uid")
                    val imgFiles = call.argument<String>("imgFiles")
                    val bucketName = call.argument<String>("bucketName")
                    // The imgFiles JSON is parsed into ImageMessage on the calling thread, and its
                    // minio list supplies an imgPath and a name per file.
                    val filePaths = Gson().fromJson(imgFiles, ImageMessage::class.java)
                    val type = call.argument<String>("imgType")
                    val minioIp = call.argument<String>("minioIp")
                    val minioPort = call.argument<Int>("minioPort")
                    val list = filePaths.minio
                    // The upload runs on a new thread because Android forbids network access on
                    // the main thread.
                    val runnable = Runnable {
                        try { //构造minio服务
                            val provider =
                                StaticProvider(keyid!!, secret!!, token!!)
                            val minioClient = MinioClient.builder()
                                .endpoint(minioIp, minioPort!!, false)
                                .credentialsProvider(provider)
                                .build()
                            //计数
                            var count = 0
                            for (item in list!!) {
                                try {
                                    val fileInputStream = FileInputStream(item.imgPath)
                                    // available() on a freshly opened file stream gives the file's
                                    // byte length, and the part size of -1 lets the client choose
                                    // the part size itself.
                                    val objectSize = fileInputStream.available().toLong()
                                    try { //上传文件
                                        minioClient.putObject(
                                            PutObjectArgs.builder()
                                                .bucket(bucketName)
                                                .`object`("$type/$uid/${item.name}")
                                                .stream(
                                                    fileInputStream, objectSize, -1
                                                )
                                                .contentType("pic")
                                                .build()
                                        )
                                    } catch (e: MinioException) {
                                        // Only MinioException is counted here, while an
                                        // IOException from opening or uploading is counted by the
                                        // enclosing catch, and any other exception type aborts the
                                        // loop.
                                        count++
                                    } finally {
                                        // The stream is closed whether the upload succeeded or
                                        // not.
                                        fileInputStream.close()
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    count++
                                }
                            }
                            runOnUiThread {
                                // The reply is true only if no file failed, e.g. three files with
                                // one failure give a count of 1 and a reply of false, and an empty
                                // list replies true.
                                if (count == 0) {
                                    result.success(true)
                                } else {
                                    result.success(false)
                                }
                            }

                        } catch (e: Exception) {
                            Log.d(TAG, "minioException$e")
                            runOnUiThread { result.success(false) }
                        }
                    }
                    val t = Thread(runnable)
                    t.start()
                }

                "minioget" -> {
                    val keyid = call.argument<String>("keyid")
                    val sec = call.argument<String>("sec")
                    val token = call.argument<String>("token")
                    val uid = call.argument<String>("uid")
                    val bucketName = call.argument<String>("bucketName")
                    val imgNames = call.argument<String>("imgNames")
                    //使用Gson将json字符串转为ImageList
                    val imgList = Gson().fromJson(imgNames, ImageList::class.java)
                    val nameList = imgList.getNameList
                    val minioIp = call.argument<String>("minioIp")
                    val minioPort = call.argument<Int>("minioPort")
                    val type = call.argument<String>("imgType")
                    //存所有图片的url
                    val imgUrls: MutableList<String?> = ArrayList()
                    val runnable = Runnable {
                        try { //构造minio服务
                            val provider =
                                StaticProvider(keyid!!, sec!!, token!!)
                            val minioClient = MinioClient.builder()
                                .endpoint(minioIp, minioPort!!, false)
                                .credentialsProvider(provider)
                                .build()
                            for (imgName in nameList!!) {
                                // Every name yields exactly one URL: if statObject throws
                                // MinioException, the name is replaced by
                                // default/default/default.png.
                                var objectPath = "$type/$uid/$imgName"
                                try {
                                    val stat = minioClient.statObject(
                                        StatObjectArgs.builder().bucket(bucketName)
                                            .`object`("$type/$uid/$imgName").build()
                                    )
                                    println(stat)
                                } catch (e: MinioException) {
                                    objectPath = "default/default/default.png"
                                }
                                //全部都存在直接走getPresignedObjectUrl，反之使用默认
                                val url =
                                    minioClient.getPresignedObjectUrl(
                                        GetPresignedObjectUrlArgs.builder()
                                            .method(Method.GET)
                                            .bucket(bucketName)
                                            .`object`(objectPath)
                                            .expiry(30, TimeUnit.SECONDS)
                                            .build()
                                    )
                                imgUrls.add(url)
                            }
                            // Dart receives the whole list at once, whereas any other exception
                            // drops the URLs built so far and replies with a "minioException"
                            // error carrying the exception text.
                            runOnUiThread { result.success(imgUrls) }
                        } catch (e: Exception) {
                            Log.d(TAG, "minioException$e")
                            Log.d(TAG, "minioException$e")
                            runOnUiThread { result.error("minioException", e.toString(), null) }
                        }
                    }
                    val t = Thread(runnable)
                    t.start()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * On API 33 and above, a denied permission is requested with the runtime dialog only when the
     * system says a rationale should be shown, and otherwise the notification settings page opens.
     * Below 33 there is no runtime permission, so only the app-level notification switch is
     * checked.
     */
    fun requestNotificationPermission(activity: Activity) {
        Log.d("Build.VERSION.SDK_INT ", "${Build.VERSION.SDK_INT}")
        Log.d(
            "Build.VERSION.SDK_INT ",
            "${
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, POST_NOTIFICATIONS
                )
            }"
        )

        //Android 13 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    activity, POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, POST_NOTIFICATIONS
                    )
                ) {
                    //拒绝后不再提示，跳转系统开启提示
                    enableNotification(activity)
                } else {
                    // Requests the permission with request code 100.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(POST_NOTIFICATIONS), 100
                    )
                }

            }
        } else {
            // Below API 33 the settings page opens only when notifications are switched off for
            // the app.
            val manager = NotificationManagerCompat.from(activity)
            val areNotificationsEnable = manager.areNotificationsEnabled()
            if (!areNotificationsEnable) {
                enableNotification(activity)
            }
        }

    }

    /**
     * 打开设置页面让用户手动开启通知
     */
    fun enableNotification(context: Context) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // 出现异常则跳转到应用设置界面
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS

            //下面这种方案是直接跳转到当前应用的设置界面。
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }
    }


    /**
     * Reverse-geocodes one result and returns its feature name. Any exception, such as an empty
     * result list, a null address or feature name, or a geocoder I/O failure, is printed and
     * yields an empty string; for example, an empty list makes get(0) throw, and the method
     * returns "".
     */
    fun getAddress(latitude: Double, longitude: Double): String {
        val geocoder = Geocoder(this@MainActivity, Locale.getDefault())
        try {
            val list: List<Address>? = geocoder.getFromLocation(latitude, longitude, 1)
            val address = list?.get(0)
            Log.d("address", "$address")
            Log.d("locationList", "$list")
            Log.d("name", address!!.featureName)
            return address.featureName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

}
