/*
 * Builds an AuthMaintenancePopupDialog with a title, a message, three buttons that record their
 * clicks and a timer. The tests check that each button reports its click and dismisses the dialog,
 * and how the remaining time is shown.
 */
package com.galvivo.auth

import android.view.View
import android.widget.TextView
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthMaintenancePopupDialogTest {
    private val clicks = mutableListOf<String>()

    private fun popup(seconds: Int): AuthMaintenancePopupDialog {
        val game = ActivityHost.open(GameActivity::class.java)
        // setTimer needs the Builder type, so the chain is cast back to it after setCloseButton.
        return AuthMaintenancePopupDialog.Builder(game)
            .setTitle("Maintenance")
            .setMessage("Back at 10:00")
            .setSubButton("Notice", View.OnClickListener { clicks += "sub" })
            .setMainButton("Exit", View.OnClickListener { clicks += "main" })
            .setCloseButton(View.OnClickListener { clicks += "close" })
            .let { (it as AuthMaintenancePopupDialog.Builder).setTimer(seconds) }
            .create()
    }

    private fun timer(dialog: AuthMaintenancePopupDialog) =
        dialog.findViewById<TextView>(com.galvivo.R.id.hive_default_popup_dialog_timer)

    @Test
    fun eachButtonReportsItsClickAndCloses() {
        val dialog = popup(60)
        // The same dialog is shown again before each tap, since every button closes it.
        for (label in listOf("Notice", "Exit", "Close")) {
            dialog.show()
            ActivityHost.idle(16)
            // Both the title and the message must be found in the topmost window.
            assertEquals(listOf("Maintenance", "Back at 10:00"), listOf("Maintenance", "Back at 10:00").filter { ActivityHost.find(ActivityHost.topRoot(), it) != null })
            ActivityHost.tap(label)
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("sub", "main", "close"), clicks)
    }

    @Test
    fun countdownShowsHoursMinutesAndSeconds() {
        val dialog = popup(3725)
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", timer(dialog).text.toString())
        dialog.setRemainingTime(90000)
        // Hours don't wrap at 24: 90000 seconds shows as 25 hours.
        assertEquals("25:00:00", timer(dialog).text.toString())
        dialog.setRemainingTime(59)
        assertEquals("00:00:59", timer(dialog).text.toString())
        // A timer of zero seconds hides the timer view.
        assertEquals(View.GONE, timer(popup(0)).visibility)
    }
}
