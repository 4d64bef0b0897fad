/*
 * Holds the shared ARGB color constants of the virtual keyboard and builds key backgrounds from
 * them. keyBackground returns a state list that shows COLOR_KEY_PRESSED when the key is pressed
 * and the caller's color otherwise, both as rounded rectangles.
 */
package com.galvivo.core.gamepad

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

/**
 * 虚拟键盘统一配色与背景构建。
 */
object GamepadKeyboardStyle {

    /** 普通键常态底色。 */
    const val COLOR_KEY: Int = 0xFF3A3D42.toInt()

    /** 功能键底色，略深以区分。 */
    const val COLOR_KEY_SPECIAL: Int = 0xFF2C2F33.toInt()

    /** 键盘面板底色。 */
    const val COLOR_BOARD: Int = 0xF2202124.toInt()

    /** 强调色。 */
    const val COLOR_ACCENT: Int = 0xFF3D6DEB.toInt()

    /** 按压态底色。 */
    const val COLOR_KEY_PRESSED: Int = 0xFF55595F.toInt()

    /** 按压态高亮的键背景（圆角 8dp）。 */
    fun keyBackground(density: Float, normalColor: Int): StateListDrawable {
        /** 构建圆角矩形背景。 */
        fun rounded(radius: Float, color: Int) = GradientDrawable().apply {
            cornerRadius = radius
            setColor(color)
        }

        // Converts 8 dp to pixels; for example, density 2.75 gives 22 px.
        val radius = 8 * density
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                rounded(radius, COLOR_KEY_PRESSED),
            )
            // The empty state set matches any state, and StateListDrawable takes the first match,
            // so this entry must come after the pressed one.
            addState(intArrayOf(), rounded(radius, normalColor))
        }
    }
}
