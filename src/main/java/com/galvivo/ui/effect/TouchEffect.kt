/*
 * Adds a pressed-state tint by swapping the view's foreground on touch and then putting the
 * earlier one back, while clicks still go through the normal click listener.
 */
package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View

/** Clicks go to [onClick]; while pressed, the view is tinted with [color]. */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(color: Int = Color.argb(40, 0, 0, 0), onClick: (View) -> Unit) {
    var saved = foreground
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                saved = v.foreground
                v.foreground = ColorDrawable(color)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.foreground = saved
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        false
    }
    setOnClickListener { onClick(it) }
}
