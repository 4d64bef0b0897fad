/*
 * Drives the gamepad layer on Robolectric activities: each test connects a controller with a
 * chosen vendor id through GamepadInput, builds a GameActivity, attaches HiveGamepad to its
 * window, then feeds stick motion and button presses and checks clicks, focus steps, on-screen
 * keyboards and dialog keys. Attaching installs GamepadWindowCallback and a cursor on the window,
 * and detaching removes both. HiveGamepad keeps useCustomIME across tests, so tearDown resets it
 * and detaches after every test, which needs activity to be set even in a test that never
 * attaches. GamepadInput.idle is called after each change so the work it posts runs before the
 * next input.
 */
package com.galvivo.core.gamepad

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GamepadInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HiveGamepadTest {
    /**
     * Labels of buttons made by button(), in click order; JUnit makes a new test instance per
     * test, so each test starts with an empty list.
     */
    private val clicks = mutableListOf<String>()
    private lateinit var activity: GameActivity

    /**
     * The controller is connected first, then the activity is created, shown and attached;
     * vendorId picks the key layout, as keyMapSwapsAAndBForNintendoOnly shows.
     */
    private fun open(vendorId: Int = 0) {
        GamepadInput.connect(RuntimeEnvironment.getApplication(), vendorId)
        activity = Robolectric.buildActivity(GameActivity::class.java).setup().visible().get()
        HiveGamepad.attach(activity.window)
        GamepadInput.idle(50)
    }

    @After
    fun tearDown() {
        HiveGamepad.useCustomIME = false
        HiveGamepad.detach(activity.window)
        GamepadInput.idle(16)
    }

    private fun button(label: String) = Button(activity).apply {
        text = label
        setOnClickListener { clicks += label }
    }

    private fun root() = activity.window.decorView

    private fun find(view: View, text: String): View? = ActivityHost.find(view, text)

    @Test
    fun attachTakesOverTheWindowAndDetachGivesItBack() {
        open()
        assertTrue(activity.window.callback is GamepadWindowCallback)
        assertTrue(HiveGamepad.isCursorActive(activity.window))
        HiveGamepad.detach(activity.window)
        assertFalse(activity.window.callback is GamepadWindowCallback)
        assertFalse(HiveGamepad.isCursorActive(activity.window))
    }

    @Test
    fun stickMovesTheCursorOntoPlayAndAClicksIt() {
        open()
        activity.play.setOnClickListener { clicks += "Play" }
        GamepadInput.stick(root(), 0f, -1f, 1500) // to the top edge, wherever the cursor was
        // A at the top edge lands on nothing clickable, so the list stays empty; the later click
        // therefore comes from moving onto Play.
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(emptyList<String>(), clicks)
        GamepadInput.stick(root(), 0f, 1f, 830) // 1200 px/s at xhdpi: y ~ 1000, the middle of Play
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(listOf("Play"), clicks)
    }

    @Test
    fun focusSpecStepsWithTheStickPressesWithAAndCancelsWithB() {
        open()
        val targets = listOf(button("one"), button("two"), button("three"))
        val cancel = button("close")
        activity.setContentView(LinearLayout(activity).apply { (targets + cancel).forEach { addView(it) } })
        // With a focus spec the stick steps focus through targets instead of moving the cursor,
        // and B goes to cancelTarget.
        HiveGamepad.setFocusSpec(activity.window, GamepadFocusSpec(targets = { targets }, cancelTarget = { cancel }))
        GamepadInput.idle(200)
        GamepadInput.stick(root(), 1f, 0f, 100) // one step: "two"
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_A)
        // Four steps from two wrap through the three targets, three, one, two, three, so the close
        // button is not in the cycle; the timings mean one step on deflection, one after 0.4 s,
        // then one every 0.25 s.
        GamepadInput.stick(root(), 1f, 0f, 1000) // steps at 0, 0.4, 0.65 and 0.9 s: four, back to "three"
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_A)
        // B clicks cancelTarget, here close, whatever target has focus.
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(listOf("two", "three", "close"), clicks)
    }

    @Test
    fun textKeyboardTypesIntoTheFocusedEditText() {
        open()
        val field = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(field) })
        // With the custom IME on, focusing the EditText brings up the on-screen keyboard, whose
        // keys are then found by their labels.
        HiveGamepad.useCustomIME = true
        GamepadInput.idle(50)
        field.requestFocus()
        GamepadInput.idle(50)
        find(root(), "h")!!.performClick()
        find(root(), "i")!!.performClick()
        // The delete key is pressed with a raw touch down and up rather than performClick; that
        // one press removes one character, leaving h of hi.
        val delete = find(root(), "\u232B")!!
        delete.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        delete.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals("h", field.text.toString())
    }

    @Test
    fun numericKeypadReportsDigitsAndClosing() {
        open()
        HiveGamepad.useCustomIME = true
        GamepadInput.idle(16)
        val got = mutableListOf<String>()
        val listener = object : GamepadNumericInputListener {
            override fun onDigit(digit: Int) { got += "$digit" }
            override fun onBackspace() { got += "back" }
            override fun onNext() { got += "next" }
            override fun onDone() { got += "done" }
            override fun onClosed() { got += "closed" }
        }
        // showNumericKeyboard returns true here because the custom IME is on;
        // numericKeypadNeedsTheCustomIme shows false without it.
        assertTrue(HiveGamepad.showNumericKeyboard(activity.window, listener))
        GamepadInput.idle(16)
        // Digits arrive as ints, the arrow key as onNext and the check key as onDone; onClosed
        // comes once, last, from the B press.
        listOf("4", "2", "\u2192", "\u2713").forEach { find(root(), it)!!.performClick() }
        GamepadInput.key(root(), KeyEvent.KEYCODE_BUTTON_B) // B closes the keypad first
        assertEquals(listOf("4", "2", "next", "done", "closed"), got)
    }

    @Test
    fun numericKeypadNeedsTheCustomIme() {
        open()
        assertFalse(HiveGamepad.showNumericKeyboard(activity.window, object : GamepadNumericInputListener {
            override fun onDigit(digit: Int) {}
            override fun onBackspace() {}
            override fun onNext() {}
            override fun onDone() {}
            override fun onClosed() {}
        }))
    }

    @Test
    fun webViewTextInputOpensTheKeyboardAndInjectsText() {
        open()
        val web = WebView(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(web) })
        GamepadInput.idle(16)
        // onWebViewTextInput reports whether the custom keyboard took the input.
        assertFalse(HiveGamepad.onWebViewTextInput(web, true)) // the custom IME is off
        HiveGamepad.useCustomIME = true
        GamepadInput.idle(16)
        // Typed keys reach the page through evaluateJavascript, with the character as a quoted
        // string literal in the script.
        assertTrue(HiveGamepad.onWebViewTextInput(web, true))
        GamepadInput.idle(50)
        find(root(), "k")!!.performClick()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"k\""))
    }

    @Test
    fun systemDialogOfASwappedVendorCancelsOnA() {
        // For this vendor A maps to BACK, so once applySystemUiKeyMap is set on the dialog, A
        // cancels it instead of pressing OK.
        open(vendorId = 1406)
        var cancelled = false
        val dialog = AlertDialog.Builder(activity).setMessage("Quit?").setPositiveButton("OK", null)
            .setOnCancelListener { cancelled = true }.create()
        HiveGamepad.applySystemUiKeyMap(dialog)
        dialog.show()
        GamepadInput.idle(16)
        GamepadInput.key(dialog.window!!.decorView, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(cancelled)
    }

    @Test
    fun keyMapSwapsAAndBForNintendoOnly() {
        val nintendo = GamepadInput.connect(RuntimeEnvironment.getApplication(), 1406)
        assertEquals(GamepadAction.BACK, GamepadKeyMap.actionOf(nintendo, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(GamepadAction.CLICK, GamepadKeyMap.actionOf(nintendo, KeyEvent.KEYCODE_BUTTON_B))
        // actionOf returns null for a key outside the map, such as X.
        assertNull(GamepadKeyMap.actionOf(nintendo, KeyEvent.KEYCODE_BUTTON_X))
        // needsSystemUiRemap is true only for the swapped vendor, so only it needs
        // applySystemUiKeyMap on system dialogs.
        assertTrue(GamepadKeyMap.needsSystemUiRemap(nintendo))
        val other = GamepadInput.connect(RuntimeEnvironment.getApplication(), 0x045e)
        assertEquals(GamepadAction.CLICK, GamepadKeyMap.actionOf(other, KeyEvent.KEYCODE_BUTTON_A))
        assertFalse(GamepadKeyMap.needsSystemUiRemap(other))
        // Never shown or attached; it only sets activity so that tearDown's detach does not fail
        // on an uninitialised lateinit property.
        activity = Robolectric.buildActivity(GameActivity::class.java).get()
    }
}
