/*
 * Stores and reads single string or boolean values through SharedPreferences. Every helper opens a
 * private preferences file named after the key itself, so each key lives in its own file, and
 * saving, reading and clearing must all use the same key string.
 */
package com.cynonex.digital_laboratory

import android.app.Activity
import android.content.Context

object MySharedPreference {
    fun saveStringData(context: Activity, key: String, info: String) {
        context.getSharedPreferences(key,
            Context.MODE_PRIVATE)
            .edit()
            .putString(key, info)
            .apply()
    }

    fun saveBooleanData(context: Activity, key: String, info: Boolean) {
        context.getSharedPreferences(key,
            Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, info)
            .apply()
    }

    fun getString(context: Activity, key: String): String? {
        return context.getSharedPreferences(key,
            Context.MODE_PRIVATE)
            .getString(key, "")
    }

    /**
     * A key that was never saved, or that was cleared, reads as true rather than false.
     */
    fun getBoolean(context: Activity, key: String): Boolean? {
        return context.getSharedPreferences(key,
            Context.MODE_PRIVATE)
            .getBoolean(key, true)
    }

    fun clearData(context: Activity, key: String) {
        context.getSharedPreferences(key,
            Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

}
