/*
 * Tests the age gate popup and its gamepad keypad logic. setUp sets English as the game language,
 * connects a gamepad and opens a GameActivity, and show() opens the popup and records each result
 * as its code and date of birth. A date is entered either through the system date picker or, with
 * the custom IME flag on, through the popup's own keypad. tearDown turns that flag off so it
 * doesn't carry into later tests. The last test drives AgeGateGamepadInput alone through a
 * recording Ui, with no views.
 */
package com.galvivo.authv4.agegate

import android.app.DatePickerDialog
import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.gamepad.HiveGamepad
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GamepadInput
import android.widget.TextView
import com.galvivo.service.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AgeGateTest {
    private val results = mutableListOf<String>()
    private lateinit var game: GameActivity

    @Before
    fun setUp() {
        Configuration.gameLanguage = "en"
        GamepadInput.connect(RuntimeEnvironment.getApplication(), 0)
        ActivityHost.startApp()
        game = ActivityHost.open(GameActivity::class.java)
    }

    @After
    fun tearDown() {
        HiveGamepad.useCustomIME = false
    }

    private fun show() {
        AgeGateCheck.show(game, true, object : AuthV4.AuthV4AgeGateListener {
            override fun onAgeGateResult(result: ResultAPI, dateOfBirth: String?) {
                results += "${result.code} $dateOfBirth"
            }
        })
        ActivityHost.idle(50)
    }

    /**
     * Field ids in layout order; which date part each field shows depends on the language.
     */
    private val fieldIds = listOf(R.id.hive_agegate_birth_date_first, R.id.hive_agegate_birth_date_second, R.id.hive_agegate_birth_date_third)

    /** The date fields, left to right; the popup keeps the last date, so they may show it. */
    private fun fields() = fieldIds.map { ActivityHost.topRoot().findViewById<TextView>(it) }

    /** Y, M or D for each field, from its placeholder or value. */
    private fun order() = fields().joinToString("") { f ->
        val t = f.text.toString()
        // Four characters mean the year, letters other than the DD placeholder mean the month, and
        // anything else is the day; "YYYY", "MM" and "DD" give Y, M and D, and so do 1990, JUL and
        // 15.
        when { t.length == 4 -> "Y"; t.all { it.isLetter() } && t != "DD" -> "M"; else -> "D" }
    }

    private fun tapField(index: Int) {
        fields()[index].performClick()
        ActivityHost.idle(16)
    }

    /**
     * Fails with the text in the message when no view with that text could be tapped.
     */
    private fun tap(vararg texts: String) = texts.forEach { assertEquals("tap $it", true, ActivityHost.tap(it)) }

    @Test
    fun birthDatePickedByTouchIsConfirmed() {
        show()
        // In English the first field is the month, and tapping it opens the date picker.
        tapField(0)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months here count from zero, so 1 is February, and 1984 is a leap year.
        picker.datePicker.updateDate(1984, 1, 29)
        val locale = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG")) // a device whose digits are not ASCII
        try {
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ActivityHost.idle(16)
        } finally {
            // Restoring the locale in finally keeps the change from reaching later tests, even if
            // the click throws.
            java.util.Locale.setDefault(locale)
        }
        tap("OK")
        ActivityHost.idle(50)
        // The date comes back with ASCII digits even though the locale was changed during the
        // pick.
        assertEquals(listOf("Success 1984-02-29"), results)
    }

    @Test
    fun birthDateTypedOnTheGamepadKeypadIsConfirmed() {
        HiveGamepad.useCustomIME = true
        show()
        tapField(0) // the month, in English
        // The taps enter month 7, day 15 and year 1990 in English field order.
        tap("7", "\u2192", "1", "5", "1", "9", "9", "0", "\u2713")
        assertEquals(listOf("JUL", "15", "1990"), fields().map { it.text.toString() })
        tap("OK")
        ActivityHost.idle(50)
        assertEquals(listOf("Success 1990-07-15"), results)
    }

    @Test
    fun cancelReportsNoDate() {
        show()
        tap("Cancel")
        ActivityHost.idle(50)
        assertEquals(listOf("AuthUserCanceled null"), results)
    }

    @Test
    fun fieldOrderFollowsTheGameLanguage() {
        // Each language is checked on a fresh popup, which is cancelled before the next one.
        for ((language, order) in listOf("ko" to "YMD", "zh-hant" to "YMD", "en" to "MDY", "en-us" to "DMY", "de" to "DMY")) {
            Configuration.gameLanguage = language
            show()
            assertEquals(language, order, order())
            tap("Cancel")
            ActivityHost.idle(50)
        }
    }

    @Test
    fun keypadEntryKeepsEachFieldInBounds() {
        // The last value the input sent for each field; null means the field was cleared.
        val fields = mutableMapOf<BirthField, Int?>()
        // Starts as a non-null marker, so a cleared date can be told apart from no report at all.
        var date: String? = "unset"
        // Fields are given in year, month, day order, which is the order the keypad steps through
        // here.
        val input = AgeGateGamepadInput(listOf(BirthField.YEAR, BirthField.MONTH, BirthField.DAY), object : AgeGateGamepadInput.Ui {
            override fun updateField(field: BirthField, value: Int?) { fields[field] = value }
            override fun updatePending(field: BirthField, digits: String?) {}
            override fun setActiveField(field: BirthField?) {}
            override fun onDateChanged(dateYmd: String?) { date = dateYmd }
            override fun closeKeyboard() {}
        })
        input.startEdit(BirthField.YEAR)
        listOf(1, 8, 9, 9).forEach(input::onDigit) // 18.. can't reach 1900: only "1", then 9, 9 -> "199"
        input.onDigit(6) // 1996
        listOf(1, 3).forEach(input::onDigit) // month 13 is refused after "1"
        input.onNext() // month 1
        listOf(3, 2).forEach(input::onDigit) // day 32 is refused after "3"
        input.onDone()
        assertEquals(mapOf(BirthField.YEAR to 1996, BirthField.MONTH to 1, BirthField.DAY to 3), fields)
        assertEquals("1996-01-03", date)
        input.startEdit(BirthField.MONTH)
        input.onDigit(2) // February 1996 still has day 3; February keeps 29 in a leap year only
        input.onDone()
        input.startEdit(BirthField.DAY)
        listOf(2, 9).forEach(input::onDigit)
        assertEquals("1996-02-29", date)
        input.startEdit(BirthField.YEAR)
        listOf(1, 9, 9, 7).forEach(input::onDigit) // 1997-02-29 doesn't exist: the day is cleared
        assertEquals(null, fields[BirthField.DAY])
        assertEquals(null, date)
    }
}
