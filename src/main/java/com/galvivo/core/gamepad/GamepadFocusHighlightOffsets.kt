package com.galvivo.core.gamepad

/**
Defines the geometry needed to draw the focus ring around the focused Android view.
 */
class GamepadFocusHighlightOffsets(
  /**
  Left outward offset from the incoming focused rect.
   */
  val leftDp: Float,

  /**
  Top outward offset from the incoming focused rect.
   */
  val topDp: Float,

  /**
  Right outward offset from the incoming focused rect.
   */
  val rightDp: Float,

  /**
  Bottom outward offset from the incoming focused rect.
   */
  val bottomDp: Float,
)
