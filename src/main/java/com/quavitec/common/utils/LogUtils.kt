package com.quavitec.common.utils

import android.util.Log

/**
 * Writes the library's log lines through android.util.Log.
 */
object LogUtils {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }
}
