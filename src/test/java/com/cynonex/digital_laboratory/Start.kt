/*
 * Replays a JSON list of channel calls against the app in Robolectric and prints what happens.
 * Each call goes through DartSide.call. Calls that native code makes back to Dart are printed and
 * answered notImplemented. After each call, runStarted drains the services and then the activities
 * it started.
 */
package com.cynonex.digital_laboratory

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start: `mvn -q test -Dtest=Start -Dcalls=FILE`. Android (Robolectric) launches the app
 * from its manifest, then each call in FILE, a JSON list of {"method": ..., "args": {...}}, goes to
 * MainActivity's channel as Dart sends it. Services and activities of this app that a call starts are
 * run as Android would run them.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Without -Dcalls the run stops with the IllegalStateException that error() throws.
        val calls = JSONArray(File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE")).readText())
        val main = DartSide.launch()
        main.flutterEngine!!.dartExecutor.binaryMessenger.dartHandler = MethodChannel.MethodCallHandler { call, result ->
            println("native -> Dart: ${call.method} ${call.arguments}")
            result.notImplemented()
        }
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val args = call.optJSONObject("args")
            // Args keep their org.json types, so nested objects arrive as JSONObject or JSONArray,
            // not strings; a call without args sends an empty map.
            val argMap = args?.keys()?.asSequence()?.associateWith { args.get(it) } ?: emptyMap()
            println("Dart -> native: ${call.getString("method")}")
            println("  result: ${DartSide.call(main, call.getString("method"), argMap).text}")
            runStarted()
        }
    }

    private fun runStarted() {
        val android = shadowOf(app)
        while (true) {
            // Services run before activities, and the loop polls again after each run, so services
            // started by a service are run too.
            val intent = android.nextStartedService ?: break
            println("  service started: $intent")
            DartSide.run(intent)
        }
        while (true) {
            val intent = android.nextStartedActivity ?: break
            println("  activity started: $intent")
            val name = intent.component?.className ?: continue
            // Only this app's activities are opened; others, such as settings screens, are just
            // printed.
            if (!name.startsWith(app.packageName)) continue
            val activity = DartSide.open(intent)
            val list = activity.findViewById<RecyclerView>(R.id.monitor_list) ?: continue
            val names = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text }
            println("  cameras: $names")
            println("  error text: \"${activity.findViewById<TextView>(R.id.error_text).text}\"")
        }
    }
}
