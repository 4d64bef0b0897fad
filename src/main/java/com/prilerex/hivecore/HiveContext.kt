package com.prilerex.hivecore

import android.content.Context
import com.galvivo.base.Android

/** The context the core module's resources come from: the app's. */
object HiveContext {
    fun getResourceContext(): Context = Android.context
}
