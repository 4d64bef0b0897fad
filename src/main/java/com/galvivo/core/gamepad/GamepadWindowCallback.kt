/*
 * Wraps a window callback so the cursor controller gets key and generic motion events first and
 * can consume them, with unconsumed events going on to the wrapped callback. Touch events are
 * always reported to the controller and then passed on unchanged.
 */
package com.galvivo.core.gamepad

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

/**
 * 包装原有 [Window.Callback]：按键与通用运动事件先交给 [GamepadCursorController]，
 * 未消费再交回原 callback；真实触摸事件通知控制器后照常下发。
 */
class GamepadWindowCallback(
    val wrapped: Window.Callback,
    val controller: GamepadCursorController,
) : Window.Callback by wrapped {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (controller.handleKeyEvent(event)) return true
        return wrapped.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (controller.handleGenericMotionEvent(event)) return true
        return wrapped.dispatchGenericMotionEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        controller.onRealTouchEvent(event)
        return wrapped.dispatchTouchEvent(event)
    }
}
