/*
 * Registers this repayment module with the module manager during androidx startup and, when asked,
 * builds a Repayment screen for the given activity and account and shows it with the callback that
 * starts the game.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.standalone.HiveLifecycle

internal class RepaymentInitializer : Initializer<RepaymentInitializer>, com.galvivo.module.interfaces.iapv4.Repayment {
    override fun create(context: Context): RepaymentInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    /**
     * Androidx startup runs the core, base and IAP v4 initializers before create, so discovery
     * happens only after those are set up.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, IapV4Initializer::class.java)

    override fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, startGameListener: () -> Unit) {
        val iapV4Repayment = com.galvivo.iapv4.repayment.Repayment(activity, account)
        iapV4Repayment.show(startGameListener)
    }

    override fun getVersionInfo(): Map<String, String> {
        return hashMapOf<String, String>(ModuleCheckName.Hive_Iapv4_Repayment to "26.7.0")
    }
}
