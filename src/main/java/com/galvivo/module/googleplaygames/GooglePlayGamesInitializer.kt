/*
 * Wires the Play Games implementation into the module registry when androidx.startup runs its
 * initializers.
 */
package com.galvivo.module.googleplaygames

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/** Registers the Play Games module at start-up (androidx.startup, from the manifest). */
class GooglePlayGamesInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        // Passes the application context rather than the given one, so the module is tied to no
        // single Activity.
        HiveModuleManager.discover(HiveModuleGooglePlayGames(context.applicationContext))
    }

    /**
     * androidx.startup runs these two initializers first, so core and base setup is done before
     * the module registers.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
