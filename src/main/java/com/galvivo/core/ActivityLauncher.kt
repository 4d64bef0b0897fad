package com.galvivo.core

import android.app.Activity
import android.content.Intent

/** Starts an Activity for its result; an Activity that can't be started is only logged. */
fun startActivityForResultCatching(activity: Activity, intent: Intent, requestCode: Int) {
    runCatching { activity.startActivityForResult(intent, requestCode) }
        .onFailure { Logger.w("HIVE", "startActivityForResult failed: $it") }
}
