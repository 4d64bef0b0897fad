package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration

/** UI helpers of the SDK's screens. */
object Util {
    /** Scheme links ("interwork://...") met in SDK screens are handled by the SDK itself. */
    var standAloneSchemeEvent = false
        private set

    fun setStandAloneSchemeEvent() {
        standAloneSchemeEvent = true
    }

    fun isPortrait(activity: Activity): Boolean = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
