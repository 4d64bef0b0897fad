/*
 * Builds a birth date from gamepad digit, backspace, next, done and close events, typed into one
 * active field at a time. Digits collect in a pending string and are committed at full length, on
 * next or done, or when another field is started. Each committed or cleared value revalidates
 * month and day against today's limits and reports yyyy-MM-dd, or null while a part is missing.
 * Focus then moves through displayOrder to the next empty field.
 */
package com.galvivo.authv4.agegate

import com.galvivo.core.gamepad.GamepadNumericInputListener
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class AgeGateGamepadInput(
    private val displayOrder: List<BirthField>,
    private val ui: Ui,
) : GamepadNumericInputListener {

    interface Ui {
        fun updateField(field: BirthField, value: Int?)
        fun updatePending(field: BirthField, digits: String?)
        fun setActiveField(field: BirthField?)
        fun onDateChanged(dateYmd: String?)
        fun closeKeyboard()
    }

    /**
     * Today is read once at construction, so the limits stay fixed for the object's lifetime.
     */
    private val today = Calendar.getInstance()
    private val todayYear = today.get(Calendar.YEAR)
    private val todayMonth = today.get(Calendar.MONTH) + 1
    private val todayDay = today.get(Calendar.DAY_OF_MONTH)

    private var year: Int? = null
    private var month: Int? = null
    private var day: Int? = null
    private var activeField: BirthField? = null
    private var pending: String = ""

    /**
     * Needs exactly three dash-separated parts, and a non-numeric part becomes null; neither the
     * UI nor the date listener is told, and no revalidation runs.
     */
    fun seed(dateYmd: String?) {
        dateYmd ?: return
        val parts = dateYmd.split("-")
        if (parts.size == 3) {
            year = parts[0].toIntOrNull()
            month = parts[1].toIntOrNull()
            day = parts[2].toIntOrNull()
        }
    }

    fun startEdit(field: BirthField) {
        if (activeField == field) return
        commitPending()
        activeField = field
        pending = ""
        ui.setActiveField(field)
    }

    override fun onDigit(digit: Int) {
        val field = activeField ?: return
        // A leading zero is ignored, so month 5 is typed as 5 and committed with next or done,
        // since a following 3 would make 53 and be rejected.
        if (pending.isEmpty() && digit == 0) return

        val candidate = pending + digit
        if (!isValidPrefix(field, candidate)) return

        // The first accepted digit clears the stored value so the field shows only the new digits.
        if (pending.isEmpty()) {
            clearValue(field)
        }
        pending = candidate
        ui.updatePending(field, pending)

        if (pending.length == maxLength(field)) {
            commitPending()
            advance()
        }
    }

    override fun onBackspace() {
        val field = activeField ?: return
        if (pending.isNotEmpty()) {
            pending = pending.dropLast(1)
            // Removing the last pending digit redisplays the stored value, which the first digit
            // already cleared.
            if (pending.isEmpty()) ui.updateField(field, valueOf(field))
            else ui.updatePending(field, pending)
        } else {
            // With no pending digits, backspace clears the committed value instead.
            clearValue(field)
        }
    }

    override fun onNext() {
        commitPending()
        advance()
    }

    override fun onDone() {
        commitPending()
        // The keyboard closes only once all three parts are set; otherwise focus jumps to the next
        // empty field.
        if (isComplete()) {
            activeField = null
            ui.setActiveField(null)
            ui.closeKeyboard()
        } else {
            advance()
        }
    }

    override fun onClosed() {
        val field = activeField
        // Pending digits are discarded, not committed.
        pending = ""
        field?.let { ui.updateField(it, valueOf(it)) }
        activeField = null
        ui.setActiveField(null)
    }

    private fun valueOf(field: BirthField): Int? = when (field) {
        BirthField.YEAR -> year
        BirthField.MONTH -> month
        BirthField.DAY -> day
    }

    private fun maxLength(field: BirthField): Int = when (field) {
        BirthField.YEAR -> 4
        else -> 2
    }

    /**
     * Year example: prefix 20 spans 2000..2099 and passes if the current year is at least 2000,
     * while prefix 3 spans 3000..3999 and fails. Month and day test the partial number itself, so
     * 1 then 3 rejects 13.
     */
    private fun isValidPrefix(field: BirthField, candidate: String): Boolean {
        val value = candidate.toInt()
        return when (field) {
            BirthField.YEAR -> {
                // Accept the prefix if some 4-digit completion lies within 1900..todayYear
                val pad = 4 - candidate.length
                var minPossible = value
                var maxPossible = value
                repeat(pad) {
                    minPossible *= 10
                    maxPossible = maxPossible * 10 + 9
                }
                maxPossible >= 1900 && minPossible <= todayYear
            }
            BirthField.MONTH -> value in 1..maxMonth()
            BirthField.DAY -> value in 1..maxDay()
        }
    }

    private fun maxMonth(): Int =
        if (year == todayYear) todayMonth else 12

    private fun maxDay(): Int {
        val mo = month ?: return 31
        // With no year, February allows 29 so a leap day can still be entered.
        val yr = year ?: return when (mo) {
            2 -> 29
            4, 6, 9, 11 -> 30
            else -> 31
        }
        val daysInMonth = GregorianCalendar(yr, mo - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
        // In the current month of the current year the day is capped at today, rejecting future
        // dates.
        return if (yr == todayYear && mo == todayMonth) minOf(daysInMonth, todayDay)
        else daysInMonth
    }

    private fun commitPending() {
        val field = activeField ?: return
        if (pending.isEmpty()) return
        val value = pending.toInt()
        pending = ""
        // A year committed with fewer than four digits, such as 19 after next, is discarded and
        // the field is shown empty.
        val tooShort = field == BirthField.YEAR && value < 1000
        if (tooShort) {
            ui.updateField(field, null)
            return
        }
        setValue(field, value)
    }

    private fun clearValue(field: BirthField) {
        if (valueOf(field) == null) return
        when (field) {
            BirthField.YEAR -> year = null
            BirthField.MONTH -> month = null
            BirthField.DAY -> day = null
        }
        ui.updateField(field, null)
        revalidate()
    }

    private fun setValue(field: BirthField, value: Int) {
        when (field) {
            BirthField.YEAR -> year = value
            BirthField.MONTH -> month = value
            BirthField.DAY -> day = value
        }
        ui.updateField(field, value)
        revalidate()
    }

    private fun revalidate() {
        // Month is checked first because maxDay depends on it; setting month 4 while day is 31
        // clears the day.
        month?.let { if (it > maxMonth()) { month = null; ui.updateField(BirthField.MONTH, null) } }
        day?.let { if (it > maxDay()) { day = null; ui.updateField(BirthField.DAY, null) } }
        notifyDate()
    }

    private fun advance() {
        val current = activeField ?: return
        val idx = displayOrder.indexOf(current)
        // Scans the following fields in wrap-around order, the current one last; if every field
        // has a value, focus stays put.
        for (step in 1..displayOrder.size) {
            val next = displayOrder[(idx + step) % displayOrder.size]
            if (valueOf(next) == null) {
                activeField = next
                pending = ""
                ui.setActiveField(next)
                return
            }
        }
    }

    private fun isComplete(): Boolean = year != null && month != null && day != null

    private fun notifyDate() {
        val value = if (isComplete())
            String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
        else null
        ui.onDateChanged(value)
    }
}
