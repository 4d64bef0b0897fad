package com.galvivo.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** The app's context, set at start-up by [HiveInitializer], and device checks. */
object Android {
    lateinit var context: Context
        internal set

    /** With ui, an Activity shows Play services' own dialog for a fixable problem. */
    fun isGooglePlayServicesAvailable(context: Context, ui: Boolean): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(context)
        if (status != ConnectionResult.SUCCESS && ui && context is Activity && availability.isUserResolvableError(status)) {
            availability.getErrorDialog(context, status, 0)?.show()
        }
        return status == ConnectionResult.SUCCESS
    }

    /** Runs [block] on the main thread: at once when called there, else posted to it. */
    fun runOnMainThread(block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else Handler(Looper.getMainLooper()).post(block)
    }
}
