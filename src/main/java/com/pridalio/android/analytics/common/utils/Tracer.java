/*
 * Writes error logs through Log.e; String.valueOf turns a null message into the text null.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/** The analytics modules' log. */
public final class Tracer {
    private Tracer() {}

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
