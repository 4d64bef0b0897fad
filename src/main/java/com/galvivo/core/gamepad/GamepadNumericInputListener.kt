/*
 * Receives a numeric keypad's digit, delete, next, done and close events.
 */
package com.galvivo.core.gamepad

interface GamepadNumericInputListener {
    fun onDigit(digit: Int)
    fun onBackspace()
    fun onNext()
    fun onDone()
    fun onClosed()
}
