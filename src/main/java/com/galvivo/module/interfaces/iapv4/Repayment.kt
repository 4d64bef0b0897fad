package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

/** The repayment module: before the game starts, the account repays what its store refunded. */
interface Repayment : HiveModule {
    override val hiveModuleName: String get() = HiveModuleName.iapV4_Repayment

    /** [startGameListener] runs once nothing is left to repay. */
    fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, startGameListener: () -> Unit)
}
