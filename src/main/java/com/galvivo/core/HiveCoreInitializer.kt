package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

/**
 * Starts the core with the app (androidx.startup, from the manifest).
 */
class HiveCoreInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Product.buildVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
