/*
 * Gives a text view a press animation. A click starts an 80 ms shrink to 90 percent that snaps
 * back at its end, and it calls the listener at once, without waiting for the animation.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A button that shrinks briefly when clicked, then reports the click. */
class HiveAnimationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    interface OnClickedListener {
        fun onClicked()
    }

    fun setOnClickedListener(listener: OnClickedListener) {
        setOnClickListener {
            animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction {
                scaleX = 1f
                scaleY = 1f
            }
            listener.onClicked()
        }
    }
}
