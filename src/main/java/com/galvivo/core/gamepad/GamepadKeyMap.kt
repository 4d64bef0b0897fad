/*
 * Resolves which GamepadAction a key press means for a given input device. actionOf uses the
 * vendor table when the device's vendorId has one and defaultMap otherwise, then looks up the key
 * code; a code in neither table gives null. needsSystemUiRemap reports whether a device's table
 * differs from the default.
 */
package com.galvivo.core.gamepad

import android.view.InputDevice
import android.view.KeyEvent

/**
 * 手柄按键到动作的映射；见 [GamepadAction]。
 *
 * 默认（[defaultMap]）为 `KEYCODE_BUTTON_A`→CLICK、`KEYCODE_BUTTON_B`→BACK。
 * 部分厂商的手柄 A/B 键位与之对调，在 [vendorMap] 中按 vendorId 登记覆盖项。
 */
object GamepadKeyMap {
    private const val VENDOR_NINTENDO = 1406

    private val defaultMap: Map<Int, GamepadAction> = mapOf(
        KeyEvent.KEYCODE_BUTTON_A to GamepadAction.CLICK,
        KeyEvent.KEYCODE_BUTTON_B to GamepadAction.BACK,
    )

    /**
     * 厂商覆盖：vendorId -> (keyCode -> action)。
     * Nintendo 手柄 A/B 对调：KEYCODE_BUTTON_B → CLICK，KEYCODE_BUTTON_A → BACK。
     */
    private val vendorMap: Map<Int, Map<Int, GamepadAction>> = mapOf(
        VENDOR_NINTENDO to mapOf(
            KeyEvent.KEYCODE_BUTTON_B to GamepadAction.CLICK,
            KeyEvent.KEYCODE_BUTTON_A to GamepadAction.BACK,
        ),
    )

    /**
     * A vendor table replaces the default rather than merging with it, so keys missing from it
     * return null; a null device uses the default.
     */
    fun actionOf(device: InputDevice?, keyCode: Int): GamepadAction? =
        (device?.let { vendorMap[it.vendorId] } ?: defaultMap)[keyCode]

    /**
     * 仅对有厂商覆盖且与默认映射不同的设备返回 true。
     */
    fun needsSystemUiRemap(device: InputDevice?): Boolean {
        // A null device or an unlisted vendor gives false.
        val map = device?.let { vendorMap[it.vendorId] } ?: return false
        // Map equality compares entries, so a vendor table equal to the default also gives false.
        return map != defaultMap
    }
}
