/*
 * Holds one shared JSON configuration and turns middleware data into app objects. config must run
 * first: it stores the parsed configuration that setRoles, getEndpoint, ezToken and ezAppKey read,
 * and starts EZOpenSDK when an app key is present. formatCameraList turns a JSON device array into
 * DeviceCamera objects for one endpoint. savaRtData parses comma-separated key=value messages
 * through parseMsg and caches each one by its devno. Because this is a singleton object, every
 * caller shares configure, endpoints and rtdataCache.
 */
package com.cynonex.digital_laboratory.monitor

import android.os.Handler
import android.util.Log

import com.cynonex.digital_laboratory.EnvpApplication
import com.videogo.openapi.EZOpenSDK

import org.json.JSONArray
import org.json.JSONObject

object MidwareHelper {

    val TAG: String = "MidwareHelper"

    private var transacation: Int = 0

    private var sequence: Int = 1000

    var handler : Handler = Handler()

    var runnable : Runnable = Runnable {
    }

    private var userPhone: String = ""

    var configure: JSONObject? = null

    /**
     * Builds a key of the form deviceId_role from the configuration's id and only logs it; nothing
     * happens while configure is null.
     */
    fun setRoles(role: String) {
        configure?.let {
            var deviceId: String = it.getString("id")
            var key: String = deviceId + "_" + role
            Log.d(TAG, "set role: " + key)
        }
    }

    fun config(str: String, phone: String) {
        Log.d(TAG, "---- called config.")
        // Invalid JSON throws here, before any state changes.
        val config = JSONObject(str)
        userPhone = phone
        configure = config
        // configure must be assigned before this check, since ezAppKey reads it.
        if (ezAppKey() != "") {
            Log.d(
                    TAG, "---- called config--EZOpenSDK.initLib.>>>>>>>>" + EZOpenSDK.initLib(
                    EnvpApplication.instance(),
                    ezAppKey()
            )
            )
        }
    }

    val endpoints : MutableMap<String, JSONObject> = mutableMapOf<String, JSONObject>()

    /**
     * Returns null until config has run, and otherwise looks the key up in endpoints.
     */
    fun getEndpoint(e: String): JSONObject? {
        return configure?.let {
            endpoints.get(e)
        }
    }

    /**
     * The empty default covers only a null configure; if the key is missing, getString throws
     * instead.
     */
    fun ezToken(): String {
        return configure?.getString("ez_app_token")?: ""
    }

    fun ezAppKey(): String {
        return configure?.getString("ez_app_key")?: ""
    }

    fun formatCameraList(projectID: String, endpointID: String, devStr: String, endpoint: String): ArrayList<DeviceCamera> {
        var list: ArrayList<DeviceCamera> = ArrayList<DeviceCamera>()
        Log.d(TAG, "---- called config formatCameraList " + devStr)
        Log.d(TAG, "---- called config endpoint " + endpoint)
        // The endpoint JSON must carry a name even when every device has its own, because it is
        // read up front.
        var endpointName: String = JSONObject(endpoint).getString("name")
        val devList = JSONArray(devStr)
        var size: Int = devList.length()
        for (i in 0 until size) {
            var dev: JSONObject = devList.get(i) as JSONObject
            // A device counts as a camera if its id contains #CAMERA or its type is exactly
            // camera; all others are skipped.
            if (dev.optString("id").contains("#CAMERA") || dev.optString("type") != null && dev.optString("type") == "camera") {
                var camera: DeviceCamera = DeviceCamera()
                // These projects shift hub_index up by one, so a hub_index of 0 becomes hubIndex
                // 1; other projects keep 0.
                when (projectID) {

                    "gjjkzx" -> {
                        camera.hubIndex = dev.getInt("hub_index") + 1
                    }
                    "lzfybf" -> {
                        camera.hubIndex = dev.getInt("hub_index") + 1
                    }
                    "gjrmyycrq" -> {
                        camera.hubIndex = dev.getInt("hub_index") + 1
                    }
                    "btmlszps" -> {
                        camera.hubIndex = dev.getInt("hub_index") + 1
                    }
                    else -> {
                        camera.hubIndex = dev.getInt("hub_index")
                    }
                }
                Log.d(TAG, "---- called config dev " + dev)
                Log.d(TAG, "dev name --- " + dev.has("name"))
                // getString throws when serial, hub_serial, connect_type or vcode is missing,
                // which aborts the whole list.
                camera.deviceSerial = dev.getString("serial")
                camera.hubSerial = dev.getString("hub_serial")
                camera.id = dev.getString("id")
                camera.name = if (dev.has("name")) {
                    if(dev.getString("name") == null) endpointName else dev.getString("name")
                } else {
                    endpointName
                }
                // Only the exact value slb maps to SLB; any other value, such as SLB, maps to HUB.
                camera.connectType = if ("slb" == dev.getString("connect_type")) DeviceCamera.CameraConnectType.SLB else DeviceCamera.CameraConnectType.HUB
                camera.vCode = dev.getString("vcode")
                // Only the ID is set here; the camera's endpoint field stays null.
                camera.endpointID = endpointID
                list.add(camera)
            }
        }
        return list
    }

    val rtdataCache : MutableMap<String, Any> = mutableMapOf<String, Any>()

    fun savaRtData(msg: String): MutableMap<String, Any> {
        var map = parseMsg(msg)
        // A message without devno throws here; a repeated devno replaces the earlier cached map.
        rtdataCache.put(map["devno"]!!, map)
        @Suppress("UNCHECKED_CAST")
        return map as MutableMap<String, Any>
    }

    /**
     * For example, "devno=A1,temp=25" gives {devno=A1, temp=25}, and a repeated key keeps its last
     * value.
     */
    fun parseMsg(msg: String): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        val raws = msg.split(",".toRegex())
        for (line in raws) {
            val kvs = line.split("=".toRegex());
            // A segment without = throws here, and in "a=b=c" only b is kept as the value.
            map[kvs[0]] = kvs[1];
        }
        return map
    }
}
