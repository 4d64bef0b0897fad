package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * The lifecycle callbacks that an SDK part gets from its host Activity ([HiveUiActivity]), and
 * whether the host is going away through finish() or being recreated.
 */
open class OnActivityLifecycle {
    internal var calledFinish = false
    internal var recreated = false

    fun isCalledFinish(): Boolean = calledFinish

    fun isRecreated(): Boolean = recreated

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onRestart(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}

    /** True when the part has handled Back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
}
