/*
 * Shows a full-screen age-gate popup that collects a date of birth in three text fields and
 * reports it to an AuthV4.AuthV4AgeGateListener. The caller's Ref cells are read and written in
 * place, so the caller sees each change to the showing flag, the chosen date and the selected
 * flag. A tap on a field opens a gamepad numeric keyboard when the gamepad cursor is active, and
 * otherwise a native DatePickerDialog. Both paths store a "yyyy-MM-dd" string, restyle the fields
 * and arm the OK button. Field order follows the game language, and lifecycle callbacks restore
 * the display, recreate on configuration change and re-show the popup after an unexpected destroy.
 */
package com.galvivo.authv4.agegate

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.authv4.agegate.AgeGateCheck.ViewTypeYearMonthDay
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.gamepad.HiveGamepad
import com.galvivo.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.service.databinding.HiveAuthv4AgegateDialogBinding
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lifecycle handler that builds the popup inside the given activity. isShowing, dateOfBirth and
 * isBirthDateSelected are mutable cells owned by the caller, so values written here outlive this
 * instance and are visible to the caller. useCloseButton picks between the V2 OK and cancel button
 * pair and the single OK button.
 */
class AgeGatePopup(
    private val isShowing: Ref.BooleanRef,
    private val useCloseButton: Boolean,
    private val dateOfBirth: Ref.ObjectRef<String?>,
    private val listener: AuthV4.AuthV4AgeGateListener,
    private val isBirthDateSelected: Ref.BooleanRef,
) : OnActivityLifecycle() {
    /**
     * Reassigned on every onCreate, so any helper that reads it after a recreate works on the
     * newest inflated layout.
     */
    lateinit var binding: HiveAuthv4AgegateDialogBinding
    /**
     * Set in onCreate and cleared in onDestroy; the gamepad callbacks, refresh and dismiss reach
     * the activity through it and do nothing while it is null.
     */
    var launchActivity: Activity? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        LoggerImpl.d("[AgeGateCheck] create view")

        // Marked before any view work so refresh, which checks this flag, can repaint during this
        // creation.
        isShowing.element = true
        launchActivity = activity

        binding = HiveAuthv4AgegateDialogBinding.inflate(activity.layoutInflater)

        activity.setContentView(binding.root)
        // Cleared so that no keyboard session or border from an earlier layout carries into the
        // new views; the next gamepad tap seeds a fresh input from dateOfBirth.
        padInput = null
        highlightedView = null
        resizeBirthTextView()
        // Seeds the fields with placeholders through the normal date path: "YYYY-MM-DD" splits
        // into "YYYY", "MM" and "DD", and monthToAbbrev returns "MM" unchanged. For Type_B the
        // fields read MM, DD, YYYY.
        setSelectedBirth("yyyy-MM-dd".uppercase())

        // birth date text view
        listOf(
            binding.hiveAgegateBirthDateFirst,
            binding.hiveAgegateBirthDateSecond,
            binding.hiveAgegateBirthDateThird,
        ).forEach { textView ->
            textView.setTouchEffect {
                LoggerImpl.d(
                    "[AgeGateCheck] click ${textView.resources.getResourceEntryName(textView.id)}"
                )
                // Each view is mapped to its BirthField through the language order, so a tap edits
                // the field shown in that slot and not a fixed one.
                processBirthTextViewOnClickEvent(activity, birthFieldOf(textView))
            }
        }

        // With a close button, the V2 OK button is the one that gets armed and the single OK
        // button is hidden. Without one, only the single OK button stays visible.
        if (useCloseButton) {
            binding.hiveAgegateActiveButton.visibility = View.GONE
            // cancel button
            binding.hiveAgegateV2CancelButton.setTouchEffect {
                LoggerImpl.d("[AgeGateCheck] click Cancel button")

                val result = ResultAPI(
                    -6, ResultAPI.Code.AuthUserCanceled, "AgeGate Popup is canceled."
                )
                // Cleared before dismiss, so the listener receives null together with the cancel
                // result.
                dateOfBirth.element = null
                dismiss(result, listener)
            }
            // Arms the OK button right away if a date was already picked in an earlier showing.
            activateOKButton(activity)
        } else {
            binding.hiveAgegateV2ActiveButton.visibility = View.GONE
            binding.hiveAgegateV2CancelButton.visibility = View.GONE
            activateOKButton(activity)
        }
        // Repaints the fields from any date already held in dateOfBirth.
        refresh()
    }

    override fun onBackPressed(): Boolean {
        LoggerImpl.d("[AgeGateCheck] onBackPressed, not support close.")
        // The back key only cancels when a close button is offered. Either way it returns true, so
        // the system never closes the activity on its own.
        if (useCloseButton) {
            val result = ResultAPI(
                -6, ResultAPI.Code.AuthUserCanceled, "AgeGate Popup is canceled."
            )
            dateOfBirth.element = null
            dismiss(result, listener)
        }
        return true // sink it here
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] onDestroy")
        // Cleared so the caller knows the popup is gone, even when it will be shown again below.
        isShowing.element = false
        launchActivity = null
        // The two checks come from the base class. The re-show is posted to the main looper so
        // that it runs after this destroy callback has finished.
        if (
            // activity will not be recreated. recreated 되면서 onDestroy 가 호출 된 것은 무시.
            !this@AgeGatePopup.isCalledFinish() && !this@AgeGatePopup.isRecreated()
        ) {
            // re-try to show
            Handler(Looper.getMainLooper()).post {
                // recheck
                AgeGateCheck.show(activity, this@AgeGatePopup.useCloseButton, this.listener)
            }
        }
    }

    override fun onConfigurationChanged(
        activity: Activity,
        newConfig: android.content.res.Configuration
    ) {
        LoggerImpl.d("[AgeGateCheck] onConfigurationChanged")
        super.onConfigurationChanged(activity, newConfig)

        // Recreating rebuilds the layout for the new configuration; onCreate then repaints the
        // fields from the shared dateOfBirth value.
        activity.recreate()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] onPause")
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] onResume")
        super.onResume(activity)

        // Runs on each resume so the fields and the OK button match any date chosen while the
        // activity was in the background.
        refresh()
    }

    override fun onRestart(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] onRestart")
        super.onRestart(activity)
    }

    private fun refresh() {
        LoggerImpl.d("[AgeGateCheck] refresh")

        // Skipped once onDestroy has cleared the flag. launchActivity can also be null at that
        // point, and both checks keep the views untouched.
        if (isShowing.element) {
            setSelectedBirth(dateOfBirth.element)
            launchActivity?.apply {
                fillBirthTextView(this)
                activateOKButton(this)
            }
        }
    }

    private fun activateOKButton(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] activateOKButton")
        // The button is only restyled and wired when a date exists. Resetting it to the inactive
        // look is done by deactivateOKButton, which only the gamepad clear path calls.
        if (isBirthDateSelected.element) {
            // activate "OK" button
            val button = when (useCloseButton) {
                true -> binding.hiveAgegateV2ActiveButton
                false -> binding.hiveAgegateActiveButton
            }

            // Colours come from theme attributes, so each HiveTheme can supply its own filled
            // drawable and text colour.
            TypedValue().apply {
                activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupFilledOKButton, this, true)
                button.background = ContextCompat.getDrawable(activity, resourceId)
            }
            TypedValue().apply {
                activity.theme.resolveAttribute(
                    R.attr.hiveAgeGatePopupOKButtonFilledTextColor, this, true
                )
                button.setTextColor(ContextCompat.getColor(activity, resourceId))
            }
            button.setTouchEffect {
                LoggerImpl.d("[AgeGateCheck] click OK button")

                // Confirmation needs a non-null, non-empty date. In that case the listener gets a
                // default ResultAPI together with the date.
                dateOfBirth.element?.also { dateOfBirth ->
                    if (dateOfBirth.isNotEmpty()) {
                        dismiss(ResultAPI(), listener)
                    }
                }
            }
        }
    }

    /**
     * Mirror of activateOKButton. It restores the unfilled drawable and text colour, picking the
     * same button by useCloseButton.
     */
    private fun deactivateOKButton(activity: Activity) {
        val button = when (useCloseButton) {
            true -> binding.hiveAgegateV2ActiveButton
            false -> binding.hiveAgegateActiveButton
        }
        TypedValue().apply {
            activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupOKButton, this, true)
            button.background = ContextCompat.getDrawable(activity, resourceId)
        }
        TypedValue().apply {
            activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupOKButtonTextColor, this, true)
            button.setTextColor(ContextCompat.getColor(activity, resourceId))
        }
    }

    /**
     * The year slot gets a wider weight than the month and day slots. Type_A puts the year first,
     * while Types B and C put it last.
     */
    private fun resizeBirthTextView() {
        LoggerImpl.d("[AgeGateCheck] resizeBirthTextView")

        val viewTypeYearMonthDay = getViewTypeYearMonthDay()
        when (viewTypeYearMonthDay) {
            ViewTypeYearMonthDay.Type_A_YYYY_MM_DD -> {
                binding.hiveAgegateBirthDateFirst
                    .also { resizeTextView(it, true) }
                binding.hiveAgegateBirthDateSecond
                    .also { resizeTextView(it, false) }
                binding.hiveAgegateBirthDateThird
                    .also { resizeTextView(it, false) }

            }

            ViewTypeYearMonthDay.Type_B_MM_DD_YYYY -> {
                binding.hiveAgegateBirthDateFirst
                    .also { resizeTextView(it, false) }
                binding.hiveAgegateBirthDateSecond
                    .also { resizeTextView(it, false) }
                binding.hiveAgegateBirthDateThird
                    .also { resizeTextView(it, true) }
            }

            ViewTypeYearMonthDay.Type_C_DD_MM_YYYY -> {
                binding.hiveAgegateBirthDateFirst
                    .also { resizeTextView(it, false) }
                binding.hiveAgegateBirthDateSecond
                    .also { resizeTextView(it, false) }
                binding.hiveAgegateBirthDateThird
                    .also { resizeTextView(it, true) }
            }
        }
    }

    private fun resizeTextView(textView: AppCompatTextView, isYearText: Boolean) {
        LoggerImpl.d("[AgeGateCheck] resizeTextView")

        val weightId = if (isYearText)
            R.integer.authv4_agegate_dialog_popup_birth_year_width
        else
            R.integer.authv4_agegate_dialog_popup_birth_width

        val layoutParams: ViewGroup.LayoutParams = textView.layoutParams
        // Assumes the field views sit directly in a ConstraintLayout, because horizontalWeight
        // only exists on ConstraintLayout.LayoutParams.
        val params = layoutParams as ConstraintLayout.LayoutParams
        params.horizontalWeight =
            binding.root.resources.getInteger(weightId).toFloat()
        textView.layoutParams = params
        textView.requestLayout()
    }

    /**
     * Expects "yyyy-MM-dd". Null input, or input that does not split into exactly three parts,
     * leaves the fields as they are. For example, "1990-03-07" in Type_C shows 07, MAR, 1990.
     */
    private fun setSelectedBirth(birthString: String?) {
        LoggerImpl.d("[AgeGateCheck] setSelectedBirth")

        if (birthString != null) {
            val birth = birthString.split("-")
            if (birth.size == 3) {
                val viewTypeYearMonthDay = getViewTypeYearMonthDay()
                when (viewTypeYearMonthDay) {
                    ViewTypeYearMonthDay.Type_A_YYYY_MM_DD -> {
                        binding.hiveAgegateBirthDateFirst.text = birth[0]
                        binding.hiveAgegateBirthDateSecond.text =
                            monthToAbbrev(birth[1])
                        binding.hiveAgegateBirthDateThird.text = birth[2]
                    }

                    ViewTypeYearMonthDay.Type_B_MM_DD_YYYY -> {
                        binding.hiveAgegateBirthDateFirst.text =
                            monthToAbbrev(birth[1])
                        binding.hiveAgegateBirthDateSecond.text = birth[2]
                        binding.hiveAgegateBirthDateThird.text = birth[0]
                    }

                    ViewTypeYearMonthDay.Type_C_DD_MM_YYYY -> {
                        binding.hiveAgegateBirthDateFirst.text = birth[2]
                        binding.hiveAgegateBirthDateSecond.text =
                            monthToAbbrev(birth[1])
                        binding.hiveAgegateBirthDateThird.text = birth[0]
                    }
                }
            }
        }
    }

    private fun fillBirthTextView(activity: Activity) {
        LoggerImpl.d("[AgeGateCheck] fillBirthTextView")

        // Applies the filled look only once a date is chosen. It also re-registers the tap
        // handler, so the touch feedback matches the theme.
        if (isBirthDateSelected.element) {
            listOf(
                binding.hiveAgegateBirthDateFirst,
                binding.hiveAgegateBirthDateSecond,
                binding.hiveAgegateBirthDateThird,
            ).forEach { textView ->
                TypedValue().apply {
                    activity.theme.resolveAttribute(
                        R.attr.hiveAgeGatePopupFilledBirthTextView, this, true
                    )
                    textView.background = ContextCompat.getDrawable(activity, resourceId)
                }
                TypedValue().apply {
                    activity.theme.resolveAttribute(
                        R.attr.hiveAgeGatePopupBirthFilledTextColor, this, true
                    )
                    textView.setTextColor(ContextCompat.getColor(activity, resourceId))
                }
                // The light theme passes its own touch-effect colour, and every other theme uses
                // the default effect.
                when (ConfigurationImpl.getHiveTheme()) {
                    HiveTheme.HiveLight -> { // on-white
                        textView.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                            LoggerImpl.d(
                                "[AgeGateCheck] click " +
                                        textView.resources.getResourceEntryName(textView.id)
                            )
                            processBirthTextViewOnClickEvent(activity, birthFieldOf(textView))
                        }
                    }
                    else -> { // on-dark
                        textView.setTouchEffect {
                            LoggerImpl.d(
                                "[AgeGateCheck] click " +
                                        textView.resources.getResourceEntryName(textView.id)
                            )
                            processBirthTextViewOnClickEvent(activity, birthFieldOf(textView))
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the empty-state drawable and text colour on all three fields. It is used when the
     * gamepad input clears the date.
     */
    private fun unfillBirthTextView(activity: Activity) {
        listOf(
            binding.hiveAgegateBirthDateFirst,
            binding.hiveAgegateBirthDateSecond,
            binding.hiveAgegateBirthDateThird,
        ).forEach { textView ->
            TypedValue().apply {
                activity.theme.resolveAttribute(
                    R.attr.hiveAgeGatePopupBirthTextView, this, true
                )
                textView.background = ContextCompat.getDrawable(activity, resourceId)
            }
            TypedValue().apply {
                activity.theme.resolveAttribute(
                    R.attr.hiveAgeGatePopupBirthTextColor, this, true
                )
                textView.setTextColor(ContextCompat.getColor(activity, resourceId))
            }
        }
    }

    private fun getViewTypeYearMonthDay(): ViewTypeYearMonthDay {
        LoggerImpl.d("[AgeGateCheck] getViewTypeYearMonthDay")

        // Lowercased before matching, so "EN" and "en" choose the same order.
        val gameLanguage = Configuration.gameLanguage.lowercase()
        val type: ViewTypeYearMonthDay = when {
            // Matching is exact except for Chinese. "zh-TW" gives Type_A because of startsWith,
            // while "en-US" is not equal to "en" and falls through to Type_C.
            gameLanguage == "ko" || gameLanguage == "ja" || gameLanguage.startsWith("zh") ||
                    gameLanguage == "fr" || gameLanguage == "ar" -> {
                LoggerImpl.d(
                    "[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : ko ja zh-* fr ar"
                )

                ViewTypeYearMonthDay.Type_A_YYYY_MM_DD // YYYY. MM. DD.
            }
            gameLanguage == "en" -> {
                LoggerImpl.d("[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : en")

                ViewTypeYearMonthDay.Type_B_MM_DD_YYYY // MM-DD-YYYY
            }
            else -> {
                LoggerImpl.d("[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : the other cases")

                ViewTypeYearMonthDay.Type_C_DD_MM_YYYY // DD-MM-YYYY
            }
        }
        return type
    }

    private fun processBirthTextViewOnClickEvent(activity: Activity, field: BirthField) {
        LoggerImpl.d("[AgeGateCheck] processBirthTextViewOnClickEvent, field: $field")

        // The gamepad keyboard is tried first. A false return from startPadInput falls through to
        // the date picker, so a gamepad user can still pick a date.
        if (HiveGamepad.isCursorActive(activity.window)) {
            if (startPadInput(activity, field)) {
                return
            }
        }

        showDatePicker(activity) { date ->
            setSelectedBirth(date)

            // Dropping the gamepad input means the next keyboard session is seeded from the date
            // just picked, not from stale digits.
            padInput = null
            if (date != null) {
                // Restyling is posted to the UI thread before the views are touched.
                activity.runOnUiThread {
                    fillBirthTextView(activity)
                    activateOKButton(activity)
                }
            }
        }
    }

    private fun birthFieldOf(view: View): BirthField {
        // Maps a view slot to its field. For example, in Type_B the second view has index 1, which
        // gives DAY. The view must be one of the three date views, or indexOf returns -1 and the
        // lookup throws.
        return displayOrder()[birthDateViews().indexOf(view)]
    }

    private fun birthDateViews(): List<AppCompatTextView> = listOf(
        binding.hiveAgegateBirthDateFirst,
        binding.hiveAgegateBirthDateSecond,
        binding.hiveAgegateBirthDateThird,
    )

    /**
     * Has the same order as setSelectedBirth and resizeBirthTextView. It is rebuilt from the
     * current game language on each call.
     */
    private fun displayOrder(): List<BirthField> = when (getViewTypeYearMonthDay()) {
        ViewTypeYearMonthDay.Type_A_YYYY_MM_DD ->
            listOf(BirthField.YEAR, BirthField.MONTH, BirthField.DAY)
        ViewTypeYearMonthDay.Type_B_MM_DD_YYYY ->
            listOf(BirthField.MONTH, BirthField.DAY, BirthField.YEAR)
        ViewTypeYearMonthDay.Type_C_DD_MM_YYYY ->
            listOf(BirthField.DAY, BirthField.MONTH, BirthField.YEAR)
    }

    // ── Gamepad DPAD input ──────────────────────────────────────
    var padInput: AgeGateGamepadInput? = null
    /**
     * The field view that currently carries the editing border, so highlightField can remove that
     * border before drawing the next one.
     */
    var highlightedView: AppCompatTextView? = null

    /**
     * 게임패드 숫자 키보드 입력 시작. 필요하면 [AgeGateGamepadInput] 을 만들어 현재 생년월일로
     * 초기화하고, 숫자 키보드를 띄워 [field] 부터 편집한다.
     *
     * @return 키보드를 띄웠으면 true. false 면 호출 측이 DatePicker 로 대체.
     */
    private fun startPadInput(activity: Activity, field: BirthField): Boolean {
        // The input is cached in padInput, so repeated taps reuse the same digits. A new one is
        // built only after onCreate or a date-picker choice clears it.
        var input = padInput
        if (input == null) {
            input = AgeGateGamepadInput(
                displayOrder(),
                object : AgeGateGamepadInput.Ui {
                    override fun setActiveField(field: BirthField?) = highlightField(field)
                    override fun updateField(field: BirthField, value: Int?) {
                        // Formats a committed value for its slot. For example, YEAR 1990 shows
                        // "1990", MONTH 3 becomes "03" and shows "MAR", DAY 7 shows "07", and a
                        // null value shows the placeholder.
                        fieldView(field).text = when {
                            value == null -> placeholderOf(field)
                            field == BirthField.YEAR -> value.toString()
                            field == BirthField.MONTH ->
                                monthToAbbrev("%02d".format(Locale.US, value))
                            else -> "%02d".format(Locale.US, value)
                        }
                    }
                    override fun updatePending(field: BirthField, digits: String?) {
                        // Shows the raw digits typed so far, before a value is committed.
                        fieldView(field).text = digits
                    }
                    override fun closeKeyboard() = HiveGamepad.hideNumericKeyboard(launchActivity?.window)
                    override fun onDateChanged(dateYmd: String?) {
                        // Writes the shared cells directly. A null date also clears the selected
                        // flag, which makes the UI switch back to the unfilled look and the
                        // inactive OK button.
                        dateOfBirth.element = dateYmd
                        isBirthDateSelected.element = dateYmd != null
                        launchActivity?.let { act ->
                            if (dateYmd != null) {
                                fillBirthTextView(act)
                                activateOKButton(act)
                            } else {
                                unfillBirthTextView(act)
                                deactivateOKButton(act)
                            }
                        }
                    }
                },
            ).also {
                // Starts the keyboard from the current date so existing fields can be edited in
                // place.
                it.seed(dateOfBirth.element)
            }
            padInput = input
        }
        // Editing begins only if the keyboard actually appeared. On false, the new input stays
        // cached but the caller opens the date picker instead.
        if (HiveGamepad.showNumericKeyboard(activity.window, input)) {
            input.startEdit(field)
            return true
        }
        return false
    }

    /** 편집 중인 필드 뷰에 보더를 적용하고, null 이면 클리어한다. */
    private fun highlightField(field: BirthField?) {
        // Removes the old border first, so at most one field is outlined at a time.
        highlightedView?.foreground = null
        val next = field?.let { fieldView(it) }
        highlightedView = next
        next?.let {
            val density = it.resources.displayMetrics.density
            it.foreground = GradientDrawable().apply {
                // Sizes are scaled by display density. At density 3, the stroke is 6 px wide and
                // the corner radius is 24 px.
                setStroke((2 * density).toInt(), Color.parseColor("#3D6DEB"))
                cornerRadius = 8 * density
            }
        }
    }

    /**
     * Inverse of birthFieldOf. For example, in Type_C YEAR is at index 2, which is the third view.
     */
    private fun fieldView(field: BirthField): AppCompatTextView =
        birthDateViews()[displayOrder().indexOf(field)]

    /**
     * Any text that is not a two-digit month from "01" to "12" passes through unchanged, which
     * keeps placeholders such as "MM" intact.
     */
    private fun monthToAbbrev(month: String): String = when (month) {
        "01" -> "JAN"
        "02" -> "FEB"
        "03" -> "MAR"
        "04" -> "APR"
        "05" -> "MAY"
        "06" -> "JUN"
        "07" -> "JUL"
        "08" -> "AUG"
        "09" -> "SEP"
        "10" -> "OCT"
        "11" -> "NOV"
        "12" -> "DEC"
        else -> month
    }

    private fun placeholderOf(field: BirthField): String = when (field) {
        BirthField.YEAR -> "YYYY"
        BirthField.MONTH -> "MM"
        BirthField.DAY -> "DD"
    }

    /**
     * 네이티브 DatePickerDialog 를 띄운다. 선택한 날짜("yyyy-MM-dd")를 [dateOfBirth] 에 저장하고
     * [onPicked] 로 돌려준다.
     */
    private fun showDatePicker(activity: Activity, onPicked: (String?) -> Unit) {
        // The picker opens on today unless a stored date is applied below.
        LoggerImpl.d("[AgeGateCheck] showDatePicker")

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Today is truncated to midnight for maxDate, so no future day can be chosen.
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Only year, month and day are set here, so the lower bound is the 1st of January 1900 at
        // the current time of day.
        val min = Calendar.getInstance().apply {
            set(Calendar.YEAR, 1900)
            set(Calendar.MONTH, 0)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // Both sides must be under 450 dp to switch to the Holo light dialog theme. A 400 by 420
        // dp screen qualifies, while 400 by 800 dp does not.
        val context = if (isSmallCoverDisplay(activity)) {
            ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        } else {
            activity
        }

        val dialog = DatePickerDialog(
            context,
            { _: DatePicker, y: Int, mo: Int, d: Int ->
                LoggerImpl.d("[AgeGateCheck] showDatePicker, birthDate selected")
                // The picker's month is zero-based, like Calendar's, and the "MM" pattern prints
                // it one-based. Picking March 7, 1990 gives mo 2 and stores "1990-03-07".
                val selectedCalendar = Calendar.getInstance().apply {
                    set(Calendar.YEAR, y)
                    set(Calendar.MONTH, mo)
                    set(Calendar.DAY_OF_MONTH, d)
                }
                dateOfBirth.element =
                    SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(selectedCalendar.time)

                // The formatted string is never empty, so a picked date always marks the selection
                // as made.
                if (!dateOfBirth.element.isNullOrEmpty()) {
                    isBirthDateSelected.element = true
                }
                onPicked(dateOfBirth.element)
            },
            year, month, day
        ).also {
            it.datePicker.maxDate = today.timeInMillis
            it.datePicker.minDate = min.timeInMillis
        }

        // current dataOfBirth
        dateOfBirth.element?.also { birth ->
            try {
                val items = birth.split('-')
                // Converts back to the picker's zero-based month. For example, "1990-03-07"
                // becomes updateDate(1990, 2, 7).
                dialog.datePicker.updateDate(
                    items[0].toInt(),
                    items[1].toInt() - 1,
                    items[2].toInt()
                )
            } catch (e: Exception) {
                // A malformed stored date is only logged, and the picker stays on today.
                LoggerImpl.w(
                    "[AgeGateCheck] showDatePicker, parse selected dataOfBirth exception : $e"
                )
            }
        }
        // 다이얼로그에 게임패드 시스템 UI 키 매핑 적용
        HiveGamepad.applySystemUiKeyMap(dialog)
        // Shown after the key mapping and the stored date are applied, so the first frame already
        // reflects both.
        dialog.show()
    }

    private fun isSmallCoverDisplay(context: Context): Boolean {
        val configuration = context.resources.configuration
        // True only when both dimensions are below 450 dp.
        return configuration.screenWidthDp < 450 &&
                configuration.screenHeightDp < 450
    }

    private fun dismiss(result: ResultAPI, listener: AuthV4.AuthV4AgeGateListener) {
        LoggerImpl.d("[AgeGateCheck] dismiss")

        // Posted to the main dispatcher so the finish and the callback run on the UI thread in
        // that order. The listener reads dateOfBirth at that moment, so it sees any change made
        // before the coroutine runs.
        CoroutineScope(Dispatchers.Main).launch {
            launchActivity?.finish()
            listener.onAgeGateResult(result, dateOfBirth.element)
        }
    }
}
