package com.daldavel.module.hivepromotion.base;

import com.galvivo.core.Logger.LogType;

/** The promotion module's log, over the core log. */
public class Logger {
    private static final String TAG = "HivePromotion";

    /** The name of the method depth frames up the caller's stack (2: the caller's caller). */
    public static String getCallMethodName(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        return depth < stack.length ? stack[depth].getMethodName() : "";
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        com.galvivo.core.Logger.INSTANCE.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        com.galvivo.core.Logger.INSTANCE.d(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        com.galvivo.core.Logger.INSTANCE.w(tag, msg);
    }

    /** One line for each API result handed to the game. */
    public static void apiCallbackLog(String tag, String api, String result) {
        com.galvivo.core.Logger.INSTANCE.coreLog("[" + tag + "] " + api + " callback: " + result, LogType.Warning);
    }
}
