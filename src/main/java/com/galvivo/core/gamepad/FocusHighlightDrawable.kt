package com.galvivo.core.gamepad

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
Draws a rounded rectangular focus frame around the active view.
 */
internal class FocusHighlightDrawable(density: Float) : Drawable() {

  companion object {
    private const val STROKE_WIDTH_DP = 3.0f
    private const val CORNER_RADIUS_DP = 10.0f
    private const val GRADIENT_START_COLOR = 0xFF25BEFF.toInt()
    private const val GRADIENT_END_COLOR = 0xFF00DF7D.toInt()
  }

  private val strokeWidth = STROKE_WIDTH_DP * density
  private val cornerRadius = CORNER_RADIUS_DP * density

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = this@FocusHighlightDrawable.strokeWidth
  }

  private val frame = RectF()

  /**
  Updates the frame and stroke gradient whenever the target view bounds change.

  @param bounds Target view bounds in overlay coordinates.
   */
  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    // A stroke is centred on its path, so insetting by half its width keeps the whole stroke
    // inside the bounds. At density 2.0 the 6px stroke gives a 3px inset per side.
    frame.set(bounds)
    frame.inset(strokeWidth / 2.0f, strokeWidth / 2.0f)

    // The gradient is rebuilt for each bounds change so it always runs from the frame's top-left
    // to its bottom-right corner.
    paint.shader = LinearGradient(
      frame.left,
      frame.top,
      frame.right,
      frame.bottom,
      GRADIENT_START_COLOR,
      GRADIENT_END_COLOR,
      Shader.TileMode.CLAMP
    )
  }

  /**
  Draws the rounded focus frame around the target view bounds.

  @param canvas Canvas receiving the frame drawing operation.
   */
  override fun draw(canvas: Canvas) {
    // Nothing is drawn before bounds are set. Nothing is drawn either when the bounds are narrower
    // than the stroke, because the inset then inverts the frame.
    if (frame.isEmpty) {
      return
    }

    canvas.drawRoundRect(frame, cornerRadius, cornerRadius, paint)
  }

  /**
  Updates the stroke opacity for the Drawable contract.

  @param alpha Alpha value from 0 to 255.
   */
  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  /**
  Applies a color filter to the stroke paint.

  @param colorFilter Color filter to apply to the stroke.
   */
  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  /**
  Reports that the frame contains transparent pixels.

  @return Drawable opacity for the current renderer state.
   */
  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int {
    return PixelFormat.TRANSLUCENT
  }
}
