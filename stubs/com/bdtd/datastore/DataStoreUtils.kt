/*
 * Stand-in for the outside com.bdtd.datastore library, which no registry serves: a small working
 * replacement that keeps each value in the running Application's SharedPreferences.
 */
package com.bdtd.datastore

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class DataStoreUtils private constructor() {
    private val gson = Gson()

    private val preferences: SharedPreferences
        get() {
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            return app.getSharedPreferences("data_store", Context.MODE_PRIVATE)
        }

    /**
     * Strings are kept as they are; any other value as its Gson JSON.
     */
    fun putValue(key: String, value: Any) {
        preferences.edit().putString(key, value as? String ?: gson.toJson(value)).apply()
    }

    fun getValue(key: String, default: String): String {
        return preferences.getString(key, default) ?: default
    }

    companion object {
        val instance = DataStoreUtils()
    }
}
