/*
 * Defines two gamepad actions, CLICK and BACK, with no attached values.
 */
package com.galvivo.core.gamepad

enum class GamepadAction {
  CLICK,

  BACK
}
