package com.galvivo.core.gamepad

/**
Defines the focus highlight visual style.
 */
enum class GamepadFocusHighlightStyle {
  /**
  Draws a ring with a 2dp outward inset.
   */
  STANDARD,

  /**
  Draws a ring with a 7dp outward inset.
   */
  COMPACT
}
