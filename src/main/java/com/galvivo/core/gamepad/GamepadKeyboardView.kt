/*
 * Builds an on-screen keyboard out of nested LinearLayouts of TextView keys and reports presses to
 * a Listener instead of the system input method. The constructor builds a letter page and a symbol
 * page from the row tables and shows one at a time; the mode keys swap them. Taps go through
 * onKey, which either emits text or drives shift and paging. The delete key has its own touch
 * handler that deletes on press and repeats while held. That repeat is cancelled on release, hide
 * or detach, and the system soft keyboard is hidden whenever insets arrive while this view is
 * visible.
 */
package com.galvivo.core.gamepad

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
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
 * 게임패드 조작 전용 커스텀 온스크린 키보드.
 *
 * 시스템 IME 대신 Listener로 입력을 전달한다.
 */
class GamepadKeyboardView(context: Context, private val listener: Listener) : LinearLayout(context) {

    /**
     * Receives every key action; onText carries the typed string, already upper-cased when shift
     * applies, and space arrives as a single " ".
     */
    interface Listener {
        fun onText(text: String)
        fun onBackspace()
        fun onEnter()
        fun onClose()
    }

    /**
     * Declared above init so it is already set when init builds the keys; property initialisers
     * run in order, so moving it below init would leave it 0 during construction.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Only the a–z keys of the letter page, recased by toggleShift; it must also be initialised
     * before init fills it.
     */
    private val letterKeys = ArrayList<TextView>()
    /**
     * The letter page's shift key, recoloured to show the shift state; null until buildPage
     * reaches it.
     */
    private var shiftKey: TextView? = null
    /**
     * Shift starts off, so letter keys are built with lower-case faces.
     */
    private var isShiftOn = false

    /**
     * Exactly one of these pages is visible at a time; showPage switches them.
     */
    private val letterPage: LinearLayout
    private val symbolPage: LinearLayout

    init {
        orientation = VERTICAL
        setBackground(ColorDrawable(COLOR_BOARD))
        val pad = (4 * density).toInt()
        setPadding(pad, pad, pad, pad)
        // 터치를 흡수해 뒤쪽 뷰로 통과하지 않게 한다.
        isClickable = true

        letterPage = buildPage(LETTER_ROWS, trackShift = true)
        symbolPage = buildPage(SYMBOL_ROWS, trackShift = false)
        // The letter page shows first; the symbol page stays GONE so it takes no space.
        symbolPage.visibility = GONE

        // Both pages fill the board, and the one that is GONE gives the visible one the whole
        // area.
        addView(letterPage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(symbolPage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Each row gets height 0 and weight 1, so the five rows share the page height equally. With
     * trackShift set, a–z keys and the shift key are recorded for toggleShift; the symbol page
     * passes false, so its keys are never recased.
     */
    private fun buildPage(rows: List<List<String>>, trackShift: Boolean): LinearLayout {
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        for (row in rows) {
            val rowLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            }
            for (label in row) {
                val key = buildKey(label)
                if (trackShift && label.length == 1 && label[0] in 'a'..'z') letterKeys.add(key)
                if (trackShift && label == KEY_SHIFT) shiftKey = key
                rowLayout.addView(key)
            }
            page.addView(rowLayout)
        }
        return page
    }

    private fun buildKey(label: String): TextView {
        // Function keys use the special colour; plain keys, space included, use the normal one.
        val isFunction = label in setOf(KEY_SHIFT, KEY_DELETE, KEY_ENTER, KEY_CLOSE, KEY_TO_SYMBOLS, KEY_TO_LETTERS)
        // Keys have width 0 and share each row by weight: the letter page's fourth row is 1.5 + 7
        // × 1 + 1.5 = 10, the same as a ten-key row, and its bottom row is 1.5 + 1 + 4 + 1 + 1.5 +
        // 1 = 10.
        val weight = when (label) {
            KEY_ENTER, KEY_SHIFT, KEY_DELETE -> 1.5f
            KEY_TO_LETTERS, KEY_TO_SYMBOLS -> 1.5f
            KEY_SPACE -> 4.0f
            ".com" -> 1.5f
            else -> 1.0f
        }
        val key = TextView(context).apply {
            // Space shows a blank face, but the click closure still passes KEY_SPACE to onKey.
            text = if (label == KEY_SPACE) "" else label
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            background = keyBackground(if (isFunction) COLOR_KEY_SPECIAL else COLOR_KEY)
            isClickable = true
            // 키가 포커스를 가져가지 않게 한다.
            isFocusable = false
        }
        val margin = (3 * density).toInt()
        val lp = LayoutParams(0, LayoutParams.MATCH_PARENT, weight).apply {
            setMargins(margin, margin, margin, margin)
        }
        key.layoutParams = lp
        if (label == KEY_DELETE) {
            // 백스페이스는 길게 누르면 연속 삭제되도록 터치 리스너로 처리한다.
            setupBackspaceKey(key)
        } else {
            // label is captured per key, so onKey matches on the table string, not on the
            // displayed text.
            key.setOnClickListener { onKey(label) }
        }
        return key
    }

    /** 백스페이스 키: 길게 누르면 연속 삭제 처리. */
    private fun setupBackspaceKey(key: TextView) {
        val initialDelay = BACKSPACE_REPEAT_START_MS
        val interval = BACKSPACE_REPEAT_INTERVAL_MS
        // One delete on press, then after 400 ms one every 60 ms: a 1 s hold gives the first
        // delete plus repeats at 400, 460, … 1000 ms, 12 deletes in all. The Runnable reposts
        // itself on this view until removeCallbacks stops it.
        key.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    listener.onBackspace()
                    val repeater = object : Runnable {
                        override fun run() {
                            listener.onBackspace()
                            postDelayed(this, interval.toLong())
                        }
                    }
                    postDelayed(repeater, initialDelay.toLong())
                    // Kept so that release, hiding or detaching can remove the pending post.
                    backspaceRepeater = repeater
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    backspaceRepeater?.let { removeCallbacks(it) }
                    backspaceRepeater = null
                    // No click listener is set on the delete key, so performClick adds no extra
                    // delete.
                    if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The pending repeat post, or null when the delete key is not held.
     */
    private var backspaceRepeater: Runnable? = null

    /**
     * Handles every key except delete. Any label not matched here is plain text for onText; digits
     * and symbols are unchanged by uppercase().
     */
    private fun onKey(label: String) {
        when (label) {
            KEY_ENTER -> listener.onEnter()
            KEY_SPACE -> listener.onText(" ")
            KEY_CLOSE -> listener.onClose()
            KEY_SHIFT -> toggleShift()
            KEY_TO_SYMBOLS -> showPage(symbols = true)
            KEY_TO_LETTERS -> showPage(symbols = false)
            else -> {
                // With shift on, "q" sends "Q" and then turns shift off; "1" sends "1" and leaves
                // shift on, since only a–z releases it.
                val out = if (isShiftOn) label.uppercase() else label
                listener.onText(out)
                // 한 글자 + shift는 한 번 적용 후 자동 해제(기본 키보드 동작).
                if (isShiftOn && label.length == 1 && label[0] in 'a'..'z') toggleShift()
            }
        }
    }

    /**
     * Recases each tracked key from its current face, so the faces and isShiftOn stay in step only
     * while every change goes through here.
     */
    private fun toggleShift() {
        isShiftOn = !isShiftOn
        for (k in letterKeys) {
            val t = k.text.toString()
            k.text = if (isShiftOn) t.uppercase() else t.lowercase()
        }
        // The shift key shows its on colour while shift is active.
        shiftKey?.background = keyBackground(if (isShiftOn) COLOR_SHIFT_ON else COLOR_KEY_SPECIAL)
    }

    /**
     * Shift state is kept across page switches.
     */
    private fun showPage(symbols: Boolean) {
        letterPage.visibility = if (symbols) GONE else VISIBLE
        symbolPage.visibility = if (symbols) VISIBLE else GONE
    }

    /**
     * Delegates to GamepadKeyboardStyle with this view's density.
     */
    private fun keyBackground(normalColor: Int): StateListDrawable =
        GamepadKeyboardStyle.keyBackground(density, normalColor)

    // 연속 삭제 반복을 중단한다.
    private fun cancelBackspaceRepeat() {
        backspaceRepeater?.let { removeCallbacks(it) }
        backspaceRepeater = null
    }

    /**
     * Also fires when an ancestor changes visibility; a hidden keyboard may never get ACTION_UP,
     * so the held-delete repeat is stopped here.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) cancelBackspaceRepeat()
    }

    /**
     * Stops the repeat before detaching so no queued post keeps deleting.
     */
    override fun onDetachedFromWindow() {
        cancelBackspaceRepeat()
        super.onDetachedFromWindow()
    }

    /**
     * Runs on every insets dispatch, so the hide request is made again whenever the IME reappears;
     * the insets are still passed on to the default handling.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // 키보드가 보이는 동안에는 시스템 IME를 숨긴다.
        if (visibility == VISIBLE) {
            // Android 11+ 에서는 IME 노출 여부를 기록한다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (insets.isVisible(android.view.WindowInsets.Type.ime())) {
                    Logger.d("[GamepadKeyboard] OS IME leak detected - force hiding")
                }
            }
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(windowToken, 0)
        }
        return super.onApplyWindowInsets(insets)
    }

    /**
     * Labels double as key identifiers: buildKey and onKey compare against these strings, so
     * changing one changes both the face and its action.
     */
    private companion object {
        private const val KEY_SHIFT = "\u21E7"      // ⇧
        private const val KEY_DELETE = "\u232B"     // ⌫
        private const val KEY_ENTER = "\u21B5"      // ↵
        private const val KEY_CLOSE = "\u2304"      // ⌄ 키보드 숨기기
        private const val KEY_SPACE = "\u2423"      // ␣ 표시는 빈칸, 실제 입력은 공백
        private const val KEY_TO_SYMBOLS = "?123"
        private const val KEY_TO_LETTERS = "ABC"

        /**
         * Single-character a–z labels here are the keys buildPage tracks for shift.
         */
        private val LETTER_ROWS: List<List<String>> = listOf(
            "1234567890".map { it.toString() },
            "qwertyuiop".map { it.toString() },
            "asdfghjkl".map { it.toString() },
            listOf(KEY_SHIFT) + "zxcvbnm".map { it.toString() } + listOf(KEY_DELETE),
            listOf(KEY_TO_SYMBOLS, "@", KEY_SPACE, ".", KEY_ENTER, KEY_CLOSE)
        )

        /**
         * This page has no shift key; its letters-mode key returns to the letter page.
         */
        private val SYMBOL_ROWS: List<List<String>> = listOf(
            "1234567890".map { it.toString() },
            listOf("!", "#", "$", "%", "^", "&", "*", "(", ")", "~"),
            listOf("-", "_", "=", "+", ";", ":", "'", "\"", "/", "?"),
            listOf(",", ".", "<", ">", "[", "]", "{", "}", "\\", KEY_DELETE),
            listOf(KEY_TO_LETTERS, "@", KEY_SPACE, ".com", KEY_ENTER, KEY_CLOSE)
        )

        /**
         * Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt() is needed for an Int
         * colour value.
         */
        private const val COLOR_BOARD = 0xF2202124.toInt()
        private const val COLOR_KEY = 0xFF3A3D42.toInt()
        private const val COLOR_KEY_SPECIAL = 0xFF2C2F33.toInt()
        private const val COLOR_SHIFT_ON = 0xFF3D6DEB.toInt()

        // 연속 삭제 시작 지연과 반복 간격. (ms)
        private const val BACKSPACE_REPEAT_START_MS = 400L
        private const val BACKSPACE_REPEAT_INTERVAL_MS = 60L
    }
}
