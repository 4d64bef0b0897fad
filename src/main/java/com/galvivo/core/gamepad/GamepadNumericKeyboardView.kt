/*
 * Builds a four-row numeric keypad of TextView keys and reports presses to an optional
 * GamepadNumericInputListener. Digits, next and done use click listeners. The delete key uses a
 * touch handler that deletes on press and repeats while held. The repeat is cancelled on release,
 * hide or detach, and while visible the view asks the InputMethodManager to hide the system soft
 * keyboard on each insets dispatch.
 */
package com.galvivo.core.gamepad

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.core.Logger

/**
 * 게임패드 전용 숫자키패드(0~9 + 보조키).
 *
 * 입력은 GamepadNumericInputListener로 전달한다.
 */
class GamepadNumericKeyboardView(context: Context) : LinearLayout(context) {

    /**
     * Labels act as identifiers: the click handler matches next and done by string, and any other
     * label is parsed as a digit.
     */
    private companion object {
        private const val KEY_DELETE = "\u232B"
        private const val KEY_NEXT = "\u2192"
        private const val KEY_DONE = "\u2713"

        // 0은 마지막 행에 단독 배치.
        private val ROWS: List<List<String>> = listOf(
            listOf("1", "2", "3", KEY_DELETE),
            listOf("4", "5", "6", KEY_NEXT),
            listOf("7", "8", "9", KEY_DONE),
            listOf("0")
        )

        /**
         * First repeat at 400 ms, then every 60 ms, the same timing as the letter keyboard.
         */
        private const val BACKSPACE_REPEAT_START_MS = 400L
        private const val BACKSPACE_REPEAT_INTERVAL_MS = 60L
    }

    /**
     * Set after construction; until then, key presses are dropped by the ?. calls.
     */
    var listener: GamepadNumericInputListener? = null

    private val density = context.resources.displayMetrics.density
    /**
     * Pending delete-repeat post, or null when delete is not held.
     */
    private var backspaceRepeater: Runnable? = null

    /**
     * density is declared above, so it is already set before the keys are built here.
     */
    init {
        orientation = VERTICAL
        setBackground(ColorDrawable(GamepadKeyboardStyle.COLOR_BOARD))
        val pad = (4 * density).toInt()
        setPadding(pad, pad, pad, pad)
        // 터치를 흡수해 뒤 레이어로 통과하지 않게 한다.
        isClickable = true

        // Each row has height 0 and weight 1, so the four rows are equal in height; the lone "0"
        // spans the full last row because it is that row's only weighted key.
        for (row in ROWS) {
            val rowLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            }
            for (label in row) {
                rowLayout.addView(buildKey(label))
            }
            addView(rowLayout)
        }
    }

    private fun buildKey(label: String): TextView {
        val isFunction = label in setOf(KEY_DELETE, KEY_NEXT, KEY_DONE)
        val key = TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            // Done gets the accent colour, next and delete the special colour, and digits the
            // normal one.
            background = GamepadKeyboardStyle.keyBackground(
                density,
                when {
                    label == KEY_DONE -> GamepadKeyboardStyle.COLOR_ACCENT
                    isFunction -> GamepadKeyboardStyle.COLOR_KEY_SPECIAL
                    else -> GamepadKeyboardStyle.COLOR_KEY
                }
            )
            isClickable = true
            isFocusable = false
        }
        val margin = (3 * density).toInt()
        // All keys weigh 1, so a row of four splits the width into quarters.
        key.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f).apply {
            setMargins(margin, margin, margin, margin)
        }
        // 백스페이스는 길게 누르면 연속 삭제되도록 터치 리스너로 처리한다.
        when (label) {
            KEY_DELETE -> setupBackspaceKey(key)
            else -> {
                // Only digit labels reach else, so toInt() turns "0"–"9" into 0–9.
                key.setOnClickListener {
                    when (label) {
                        KEY_NEXT -> listener?.onNext()
                        KEY_DONE -> listener?.onDone()
                        else -> listener?.onDigit(label.toInt())
                    }
                }
            }
        }
        return key
    }

    private fun setupBackspaceKey(key: TextView) {
        // One delete on press, then repeats from 400 ms every 60 ms; a 1 s hold gives 12 deletes.
        key.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    listener?.onBackspace()
                    val repeater = object : Runnable {
                        override fun run() {
                            listener?.onBackspace()
                            postDelayed(this, BACKSPACE_REPEAT_INTERVAL_MS)
                        }
                    }
                    postDelayed(repeater, BACKSPACE_REPEAT_START_MS)
                    backspaceRepeater = repeater
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    cancelBackspaceRepeat()
                    // No click listener is set on delete, so performClick adds no extra delete.
                    if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Called on release, hide and detach so a self-reposting Runnable is not left queued.
     */
    private fun cancelBackspaceRepeat() {
        backspaceRepeater?.let { removeCallbacks(it) }
        backspaceRepeater = null
    }

    /**
     * A hidden keypad may miss ACTION_UP, so the repeat stops when this view or an ancestor stops
     * being visible.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) cancelBackspaceRepeat()
    }

    /**
     * Stops the repeat before detaching.
     */
    override fun onDetachedFromWindow() {
        cancelBackspaceRepeat()
        super.onDetachedFromWindow()
    }

    // GamepadKeyboardView와 마찬가지로, 보이는 동안에는 시스템 IME를 숨긴다.
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (visibility == VISIBLE) {
            // WindowInsets.Type and isVisible need API 30, so older versions only request the
            // hide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (insets.isVisible(android.view.WindowInsets.Type.ime())) {
                    Logger.d("[GamepadKeyboard] OS IME leak detected - force hiding (numeric)")
                }
            }
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(windowToken, 0)
        }
        return super.onApplyWindowInsets(insets)
    }
}
