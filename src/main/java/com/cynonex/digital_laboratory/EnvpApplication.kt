/*
 * Keeps a single process-wide application object, registered in a companion field during onCreate,
 * which also installs MultiDex and registers a receiver for connectivity-change broadcasts. A
 * shared list collects activities so that exit() can finish them all together and then empty the
 * list.
 */
package com.cynonex.digital_laboratory

import android.app.Activity
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.multidex.MultiDex
import com.cynonex.digital_laboratory.monitor.NetBroadcastReceiver
import io.flutter.app.FlutterApplication

class EnvpApplication : FlutterApplication() {
    companion object {
        private var instance: EnvpApplication? = null

        /**
         * Throws if called before onCreate has assigned the instance.
         */
        fun instance(): EnvpApplication {
            return instance!!
        }

        private val activityList = mutableListOf<Activity>()
        val TAG = EnvpApplication::class.java.name
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)
        registerReceiver(NetBroadcastReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun addActivity(activity: Activity?) {
        // A null activity throws here because of the non-null assertion.
        activityList.add(activity!!)
    }

    fun exit() {
        for (activity in activityList) {
            activity.finish()
        }
        activityList.clear()
    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
