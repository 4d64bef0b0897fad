package com.galvivo.logger

import android.util.Log
import com.galvivo.core.Logger

/**
 * The SDK's module log, over the core [Logger]. dL is kept on the device only; dR is the line a
 * remote log would get, without the data that stays local.
 */
object LoggerImpl {
    private const val TAG = "HIVE"

    fun d(msg: String) = Logger.d(TAG, msg)

    fun dL(msg: String) = Logger.d(TAG, msg)

    fun dR(msg: String) = Logger.d(TAG, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun i(msg: String) = i(TAG, msg)

    /** Kept on the device only. */
    fun iL(msg: String) = i(TAG, msg)

    fun iL(tag: String, msg: String) = i(tag, msg)

    /** The line a remote log would get, without the data that stays local. */
    fun iR(tag: String, msg: String) = i(tag, msg)

    fun w(msg: String) = Logger.w(TAG, msg)

    fun w(tag: String, msg: String) = Logger.w(tag, msg)

    /** The name of the method [depth] frames up the caller's stack. */
    @JvmStatic
    fun getCallMethodName(depth: Int): String = Throwable().stackTrace.getOrNull(depth)?.methodName ?: ""

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
