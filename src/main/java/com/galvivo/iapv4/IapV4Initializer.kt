package com.galvivo.iapv4

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer

/**
 * In-app purchase's place in start-up (androidx.startup, from the manifest): IAPV4 needs nothing
 * set up beyond the core and base, and the market and repayment modules start after it.
 */
class IapV4Initializer : Initializer<Unit> {
    override fun create(context: Context) {}

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
