package com.qualaro.robin.kotlin.data.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's saved values: the signed-in merchant's "EMAIL" and "APP NAME", the live video beauty
 * filter levels (LIVE_VIDEO_BEAUTY_FILTER_*). `instance` is set by AppUtils.initialize().
 */
class AppPreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun preferences(): SharedPreferences = preferences

    /** The saved value, or the default where none is saved. */
    fun get(key: String, default: Any): Any = preferences.all[key] ?: default

    fun put(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    companion object {
        @JvmField
        var instance: AppPreferences? = null
    }
}
