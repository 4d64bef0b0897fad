package com.galvivo.authv4.agegate

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ui.HiveUiActivity
import kotlin.jvm.internal.Ref

/**
 * Shows the age gate: [AgeGatePopup] in a [HiveUiActivity]. The picked date and the flags live
 * here, so a popup shown again keeps them.
 */
object AgeGateCheck {
    /** The order of the date fields, by the game's language. */
    enum class ViewTypeYearMonthDay { Type_A_YYYY_MM_DD, Type_B_MM_DD_YYYY, Type_C_DD_MM_YYYY }

    private val isShowing = Ref.BooleanRef()
    private val dateOfBirth = Ref.ObjectRef<String?>()
    private val isBirthDateSelected = Ref.BooleanRef()

    /** The listener gets the date as "yyyy-MM-dd", or null when the popup is cancelled. */
    fun show(activity: Activity, useCloseButton: Boolean, listener: AuthV4.AuthV4AgeGateListener) {
        if (isShowing.element) return
        isShowing.element = true
        HiveUiActivity.start(activity, AgeGatePopup(isShowing, useCloseButton, dateOfBirth, listener, isBirthDateSelected))
    }
}
