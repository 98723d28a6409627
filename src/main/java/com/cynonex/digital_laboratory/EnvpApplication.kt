package com.cynonex.digital_laboratory

import android.app.Activity
import androidx.multidex.MultiDex
import io.flutter.app.FlutterApplication

class EnvpApplication : FlutterApplication() {
    companion object {
        private var instance: EnvpApplication? = null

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
    }

    fun addActivity(activity: Activity?) {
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
