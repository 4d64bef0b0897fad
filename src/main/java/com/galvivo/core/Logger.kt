package com.galvivo.core

import android.util.Log

/**
 * The SDK's log. Debug and verbose lines are written only while [logEnable] is on; warnings and
 * core logs always are.
 */
object Logger {
    private const val TAG = "HIVE"

    enum class LogType { Warning }

    @JvmStatic
    var logEnable: Boolean = false

    fun d(msg: String) = d(TAG, msg)

    fun d(tag: String, msg: String) {
        if (logEnable) Log.d(tag, msg)
    }

    fun v(tag: String, msg: String) {
        if (logEnable) Log.v(tag, msg)
    }

    fun w(msg: String) = w(TAG, msg)

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun coreLog(msg: String, type: LogType) {
        when (type) {
            LogType.Warning -> Log.w(TAG, msg)
        }
    }
}
