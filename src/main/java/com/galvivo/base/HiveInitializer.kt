package com.galvivo.base

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer

/** Starts the SDK's base with the app (androidx.startup, from the manifest). */
class HiveInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Android.context = context.applicationContext
        HiveActivity.track(context.applicationContext as Application)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
