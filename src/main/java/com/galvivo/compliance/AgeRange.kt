package com.galvivo.compliance

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.google.android.gms.tasks.Task
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsResult

/** The player's age range, from the platform's age-signals service. */
object AgeRange {
    /** [AuthV4.AgeRange.ageRangeSource] of a range that the age-signals service gave. */
    private const val SOURCE_AGE_SIGNALS = 1

    @JvmStatic
    fun getAgeRange(listener: (Boolean, AuthV4.AgeRange?) -> Unit) =
        answer(AgeSignalsManager.create(Android.context).checkAgeSignals(), listener)

    /** Opens the service's screen where the player lets [packageName] see an updated range. */
    @JvmStatic
    fun showAgeRangeUpdatePermission(packageName: String?, listener: (Boolean, AuthV4.AgeRange?) -> Unit) =
        answer(AgeSignalsManager.create(Android.context).showUpdatePermission(HiveActivity.getRecentActivity(), packageName), listener)

    private fun answer(task: Task<AgeSignalsResult>, listener: (Boolean, AuthV4.AgeRange?) -> Unit) {
        task.addOnCompleteListener { done ->
            val signals = if (done.isSuccessful) done.result else null
            listener(signals != null, signals?.let {
                AuthV4.AgeRange(it.userStatus, it.ageLower ?: -1, it.ageUpper ?: -1, it.mostRecentApprovalDate ?: "", it.installId ?: "", SOURCE_AGE_SIGNALS)
            })
        }
    }
}
