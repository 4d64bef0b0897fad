package com.galvivo.core.gamepad

import android.app.Dialog
import android.os.SystemClock
import android.view.KeyEvent
import com.galvivo.core.Logger

/**
 * 为系统 [android.app.Dialog]/[android.app.AlertDialog] 提供手柄按键映射。
 *
 * 在 dialog 的 OnKeyListener 里，对来自手柄设备且需要系统 UI 重映射的按键，
 * 先用 [GamepadKeyMap] 翻译成 [GamepadAction]，未命中再回落到默认处理。
 *
 * 翻译结果在按键抬起时派发：
 * - [GamepadAction.CLICK] → 给 dialog 的窗口补一次 DPAD_CENTER 按下/抬起
 * - [GamepadAction.BACK]  → 直接调用 dialog.cancel()
 * 命中映射的按下事件只消费，不做处理。
 */
internal object GamepadSystemUiKeyMap {
    private const val TAG = "HiveGamepad"

    /**
     * 处理一次按键事件。
     *
     * @param onClick 点击回调
     * @param onCancel 取消回调
     * @return 是否已消费；false 表示调用方需要继续走原有逻辑
     */
    fun handleKeyEvent(
        event: KeyEvent,
        onClick: () -> Unit,
        onCancel: () -> Unit,
    ): Boolean {
        // Each gate returns false, so the dialog's own key handling runs unchanged for disabled,
        // non-gamepad or non-remapped input.
        if (!HiveGamepad.enableGameController) return false
        if (!GamepadDeviceMonitor.isGamepadDevice(event.device)) return false
        if (!GamepadKeyMap.needsSystemUiRemap(event.device)) return false

        val action = GamepadKeyMap.actionOf(event.device, event.keyCode) ?: return false
        // A matching DOWN is consumed so the dialog's default handling never sees half of the
        // press. The action fires once, on UP.
        if (event.action != KeyEvent.ACTION_UP) return true
        Logger.d(TAG, "[GamepadSystemUiKeyMap] remapped ${KeyEvent.keyCodeToString(event.keyCode)} -> $action")
        when (action) {
            GamepadAction.CLICK -> onClick()
            GamepadAction.BACK -> onCancel()
        }
        return true
    }

    /**
     * 将 [handleKeyEvent] 装配到一个对话框上。
     * 只修改 [Dialog.setOnKeyListener]。
     */
    fun apply(dialog: Dialog) {
        dialog.setOnKeyListener { _, _, event ->
            handleKeyEvent(
                event = event,
                onClick = {
                    dialog.window?.let { window ->
                        dispatchKeyPair(KeyEvent.KEYCODE_DPAD_CENTER) { window.superDispatchKeyEvent(it) }
                    }
                },
                onCancel = { dialog.cancel() },
            )
        }
    }

    /**
     * 伪造一对 DOWN/UP 事件交给 [emit] 派发。
     */
    private fun dispatchKeyPair(keyCode: Int, emit: (KeyEvent) -> Unit) {
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp, so the pair reads as a zero-length press.
        emit(KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0))
        emit(KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0))
    }
}
