/*
 * Synthesizes single-pointer touch gestures and mouse-wheel scroll events and hands them straight
 * to the window's superDispatch methods. Touch calls are gated by isPointerDown. touchDown starts
 * a gesture and records its down time, move only acts while down, and up or cancel end it. Every
 * synthetic gesture therefore starts with DOWN, and a second DOWN is ignored until the gesture
 * ends. Each event is recycled after dispatch.
 */
package com.galvivo.core.gamepad

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Window
import com.galvivo.core.Logger

/**
 * 通过 [Window] 直接派发虚拟触摸与滚动事件。
 */
class VirtualPointerDispatcher(
    private val window: Window,
) {
    companion object {
        private const val TAG = "HiveGamepad"
        // 虚拟滚动事件使用的固定负 deviceId。
        private const val VIRTUAL_DEVICE_ID = -2
    }

    /**
     * Shared by every event of one gesture, so MOVE, UP and CANCEL carry the same down time as
     * their DOWN.
     */
    private var downTime: Long = 0L

    var isPointerDown: Boolean = false
        private set

    fun touchDown(x: Float, y: Float) {
        if (isPointerDown) {
            Logger.d(TAG, "[VirtualPointer] touchDown skip - pointer already down")
            return
        }
        isPointerDown = true
        downTime = SystemClock.uptimeMillis()
        dispatchTouch(MotionEvent.ACTION_DOWN, x, y)
    }

    fun touchMove(x: Float, y: Float) {
        if (!isPointerDown) return
        dispatchTouch(MotionEvent.ACTION_MOVE, x, y)
    }

    fun touchUp(x: Float, y: Float) {
        if (!isPointerDown) return
        isPointerDown = false
        dispatchTouch(MotionEvent.ACTION_UP, x, y)
    }

    fun touchCancel(x: Float, y: Float) {
        if (!isPointerDown) return
        isPointerDown = false
        dispatchTouch(MotionEvent.ACTION_CANCEL, x, y)
    }

    private fun dispatchTouch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(
            /* downTime  = */ downTime,
            /* eventTime = */ now,
            /* action    = */ action,
            /* x         = */ x,
            /* y         = */ y,
            /* metaState = */ 0,
        )
        // 事件源标记为触摸屏。
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        // Super dispatch sends the event to the view hierarchy without going through the window
        // callback, so the wrapping callback does not see these synthetic touches.
        val handled = window.superDispatchTouchEvent(event)
        Logger.d(TAG,"[VirtualPointer] touch action=${MotionEvent.actionToString(action)} x=$x y=$y handled=$handled " +
                 "decor=${window.decorView.width}x${window.decorView.height} " +
                 "ctx=${window.context.javaClass.simpleName}")
        event.recycle()
    }

    /**
     * Emits one mouse-sourced ACTION_SCROLL at (x, y) with the given wheel axis values. It needs
     * no prior touchDown and uses its own event time as the down time.
     */
    fun scroll(x: Float, y: Float, hScroll: Float, vScroll: Float) {
        val now = SystemClock.uptimeMillis()
        val properties = MotionEvent.PointerProperties().apply {
            id = 0
            toolType = MotionEvent.TOOL_TYPE_MOUSE
        }
        val coords = MotionEvent.PointerCoords().apply {
            this.x = x
            this.y = y
            setAxisValue(MotionEvent.AXIS_HSCROLL, hScroll)
            setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll)
        }
        // The arguments after the coords are metaState 0, buttonState 0, precision 1.0 on both
        // axes, the fixed virtual device id, no edge flags, the mouse source and no flags.
        val event = MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_SCROLL,
            1,
            arrayOf(properties),
            arrayOf(coords),
            0,
            0,
            1.0f,
            1.0f,
            VIRTUAL_DEVICE_ID,
            0,
            InputDevice.SOURCE_MOUSE,
            0,
        )
        window.superDispatchGenericMotionEvent(event)
        event.recycle()
    }
}
