package com.galvivo.ui

import android.app.Activity
import android.content.Intent

/** The lifecycle callbacks that an SDK part gets from its host Activity. */
open class OnActivityLifecycle {
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
