package com.galvivo.core.gamepad

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.view.View

/**
Container overlay view that renders the gradient focus highlight frame and soft shadow for the active view.
 */
internal class FocusHighlightView(context: Context) : View(context) {

  companion object {
    private const val OFFSET_STANDARD_DP = 2.0f
    private const val OFFSET_COMPACT_DP = 7.0f
    private const val STROKE_WIDTH_DP = 3.0f
    private const val CORNER_RADIUS_DP = 10.0f
    private const val SHADOW_BLUR_DP = 10.0f
    private const val SHADOW_COLOR = 0x80000000.toInt()
    private const val GRADIENT_START_COLOR = 0xFF25BEFF.toInt()
    private const val GRADIENT_END_COLOR = 0xFF00DF7D.toInt()
  }

  private val density = context.resources.displayMetrics.density
  private val frame = RectF()

  private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = STROKE_WIDTH_DP * density
    // Zero offsets and blur radius give an even 50%-alpha black glow on every side of the stroke.
    setShadowLayer(SHADOW_BLUR_DP * density, 0.0f, 0.0f, SHADOW_COLOR)
  }

  private val cornerRadius = CORNER_RADIUS_DP * density
  private var hasFrame = false

  init {
    isClickable = false
    isFocusable = false

    importantForAccessibility =
      View.IMPORTANT_FOR_ACCESSIBILITY_NO


    /// Below API 28 the stroke shadow layer needs a software layer to be rendered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      setLayerType(LAYER_TYPE_SOFTWARE, null)
    }
  }

  /**
  Shows the focus highlight frame around the given focus frame rectangle.

  @param rect Focused frame bounds in overlay coordinates.
  @param style Focus highlight visual style.
  @param offsets Optional screen-specific offsets measured from the incoming rectangle edges.
   */
  fun show(rect: Rect, style: GamepadFocusHighlightStyle, offsets: GamepadFocusHighlightOffsets? = null) {
    // The default outward margin is 2dp for STANDARD and 7dp for COMPACT. Non-null offsets replace
    // it per side, whatever the style.
    val insetDp = when (style) {
      GamepadFocusHighlightStyle.STANDARD -> OFFSET_STANDARD_DP
      GamepadFocusHighlightStyle.COMPACT -> OFFSET_COMPACT_DP
    }

    frame.set(rect)
    // Edges move outward. With rect.left 100px, STANDARD and density 3.0, the left edge becomes
    // 94px.
    frame.left -= (offsets?.leftDp ?: insetDp) * density
    frame.top -= (offsets?.topDp ?: insetDp) * density
    frame.right += (offsets?.rightDp ?: insetDp) * density
    frame.bottom += (offsets?.bottomDp ?: insetDp) * density

    // The gradient is recomputed for every show so it spans the expanded frame diagonally.
    strokePaint.shader = LinearGradient(
      frame.left,
      frame.top,
      frame.right,
      frame.bottom,
      GRADIENT_START_COLOR,
      GRADIENT_END_COLOR,
      Shader.TileMode.CLAMP
    )

    hasFrame = true
    invalidate()
  }

  /**
  Removes the current focus highlight frame.
   */
  fun clear() {
    // When nothing is shown, this skips a needless redraw.
    if (!hasFrame) {
      return
    }

    hasFrame = false
    invalidate()
  }

  /**
  Draws the rounded stroke around the active view bounds.

  @param canvas Canvas receiving the frame drawing operation.
   */
  override fun onDraw(canvas: Canvas) {
    if (!hasFrame) {
      return
    }

    // The frame is not inset by half the stroke width, so half the stroke lies outside the
    // expanded rectangle.
    canvas.drawRoundRect(frame, cornerRadius, cornerRadius, strokePaint)
  }
}
