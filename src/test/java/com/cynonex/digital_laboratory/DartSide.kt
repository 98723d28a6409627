/*
 * Plays Dart and Android for the tests. call sends one method call into MainActivity's engine and
 * records the reply in an Answer. run and open build the services and activities the app started.
 * Each then steps the main looper in 50 ms slices through settle or until, while real time lets
 * background threads work.
 */
package com.cynonex.digital_laboratory

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What native code answered to one call from Dart. */
class Answer : MethodChannel.Result {
    /**
     * All fields are volatile because a reply may arrive on a background thread while the test
     * thread polls them.
     */
    @Volatile var given = false
    @Volatile var value: Any? = null
    @Volatile var text = "none came"
    @Volatile var onMainThread = false

    override fun success(result: Any?) = give(result, "$result")
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = give(null, "error $errorCode $errorMessage")
    override fun notImplemented() = give(null, "not implemented")

    /**
     * given is written last, so a reader that sees it true also sees value, text and onMainThread
     * from the same reply.
     */
    private fun give(result: Any?, text: String) {
        value = result
        this.text = text
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        given = true
    }
}

/** Plays the Dart side of the app's channel, as the Flutter UI calls it. */
object DartSide {
    const val CHANNEL = "com.cynonex.digital_laboratory.native"

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun call(main: MainActivity, method: String, args: Map<String, Any?> = emptyMap()): Answer {
        // Threads alive before the call are snapshotted so that settle waits only for threads the
        // call itself starts.
        val before = Thread.getAllStackTraces().keys
        val answer = Answer()
        main.flutterEngine!!.dartExecutor.binaryMessenger.callNative(CHANNEL, MethodCall(method, args), answer)
        settle(before) { answer.given }
        return answer
    }

    /** Runs a service that the app started, as Android does. */
    fun run(intent: Intent) {
        // The intent must name a component; an implicit intent fails on the non-null assertion.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
        settle()
    }

    /**
     * Launches an activity that the app started, as Android does, and creates its video surface
     * as the window system would.
     */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Only activities whose layout has a playSurface get the surfaceCreated callbacks; others
        // are returned after settling.
        activity.findViewById<SurfaceView>(R.id.playSurface)?.let { surface ->
            val holder = shadowOf(surface).fakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        settle()
        return activity
    }

    /** Runs the main looper until done() holds, for 10 s at most. */
    fun until(done: () -> Boolean) {
        val start = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - start < 10_000) {
            // Fake time advances 50 ms per pass and the sleep lets real threads progress; on
            // timeout it returns quietly, so callers assert afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper until done() holds, or until no thread started since before is left
     * working (then a short grace for background posts), for 30 s at most.
     */
    fun settle(before: Set<Thread> = Thread.getAllStackTraces().keys, done: () -> Boolean = { false }) {
        // With the default before, threads already running when settle is called are not waited
        // for; only the 200 ms minimum covers them.
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) break
            val working = Thread.getAllStackTraces().keys.any { it !in before && it.isAlive && !it.isDaemon }
            if (!working && System.currentTimeMillis() - start > 200) break
            Thread.sleep(20)
        }
        // A last idle runs anything a finishing thread posted after the loop ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
