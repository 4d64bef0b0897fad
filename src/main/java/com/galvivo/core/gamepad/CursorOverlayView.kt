package com.galvivo.core.gamepad

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.galvivo.core.Logger

/**
Draws the custom virtual cursor above the guest screen.
 */
internal class CursorOverlayView(context: Context) : View(context) {

  companion object {
    private const val TAG = "HiveGamepad"
    private const val CUSTOM_CURSOR_RESOURCE_NAME = "hive_gamepad_cursor"
    private const val CUSTOM_CURSOR_SIZE_DP = 24.0f
    private const val GRADIENT_START_COLOR = 0xFF25BEFF.toInt()
    private const val GRADIENT_END_COLOR = 0xFF00DF7D.toInt()
  }

  private val density = context.resources.displayMetrics.density
  /**
   * Sizes are in dp times density. At density 2.0 the 5dp radius is 10px.
   */
  private val cursorRadius = 5.0f * density
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    // The gradient spans the circle's bounding box centred on the origin. onDraw translates the
    // canvas to the cursor point before drawing at (0,0).
    shader = LinearGradient(
      -cursorRadius,
      -cursorRadius,
      cursorRadius,
      cursorRadius,
      GRADIENT_START_COLOR,
      GRADIENT_END_COLOR,
      Shader.TileMode.CLAMP
    )
  }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = android.graphics.Color.BLACK
    strokeWidth = 1.5f * density
  }
  private val customCursor: Drawable? = loadCustomCursor(context)
  var cursorX = 0.0f
    private set
  var cursorY = 0.0f
    private set

  init {
    // The overlay takes no taps or focus and is hidden from accessibility, so it stays purely
    // visual above the screen.
    isClickable = false
    isFocusable = false

    importantForAccessibility =
      View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  /**
  Creates the custom cursor drawable when the app provides one.

  @param context Context used to access cursor drawable resources.
  @return Custom cursor drawable, or null when fallback drawing should be used.
   */
  private fun loadCustomCursor(context: Context): Drawable? {
    return try {
      val resources = context.resources
      val drawableId = resources.getIdentifier(
        CUSTOM_CURSOR_RESOURCE_NAME,
        "drawable",
        context.packageName
      )

      // getIdentifier returns 0 when the app has no drawable with this name. Null then selects the
      // drawn gradient circle.
      if (drawableId == 0) {
        return null
      }

      val drawable = AppCompatResources.getDrawable(context, drawableId)?.apply {
        val targetSize = CUSTOM_CURSOR_SIZE_DP * density
        val intrinsicWidth = intrinsicWidth
        val intrinsicHeight = intrinsicHeight
        // The longer side is scaled to 24dp and the aspect ratio is kept. A 96x64 drawable at
        // density 2.0 gives targetSize 48, scale 0.5 and bounds 48x32.
        val scale = if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          targetSize / maxOf(intrinsicWidth, intrinsicHeight)
        } else {
          // A drawable without an intrinsic size gets a square box of targetSize on each side.
          0.0f
        }
        val width = if (scale > 0.0f) {
          (intrinsicWidth * scale).toInt()
        } else {
          targetSize.toInt()
        }
        val height = if (scale > 0.0f) {
          (intrinsicHeight * scale).toInt()
        } else {
          targetSize.toInt()
        }

        // Bounds start at (0,0), so the drawable's top-left corner sits on the cursor point, while
        // the fallback circle is centred on it.
        setBounds(0, 0, width, height)
      }

      if (drawable != null) {
        Logger.d(TAG, "[CursorOverlay] custom cursor applied: $CUSTOM_CURSOR_RESOURCE_NAME")
      }

      drawable
    } catch (throwable: Throwable) {
      Logger.w(TAG, "[CursorOverlay] custom cursor load failed: $throwable")
      null
    }
  }

  /**
  Moves the custom cursor to the computed overlay coordinate.

  @param x Target cursor x-coordinate in overlay coordinates.
  @param y Target cursor y-coordinate in overlay coordinates.
   */
  fun moveTo(x: Float, y: Float) {
    cursorX = x
    cursorY = y
    invalidate()
  }

  /**
  Draws the active cursor symbol at the current overlay-local coordinate.

  @param canvas Canvas receiving the cursor drawing operation.
   */
  override fun onDraw(canvas: Canvas) {
    // save/restore keeps the translation from affecting later drawing on the same canvas.
    canvas.save()
    canvas.translate(cursorX, cursorY)

    val customCursor = customCursor
    if (customCursor != null) {
      customCursor.draw(canvas)
    } else {
      canvas.drawCircle(0.0f, 0.0f, cursorRadius, fillPaint)
      canvas.drawCircle(0.0f, 0.0f, cursorRadius, strokePaint)
    }

    canvas.restore()
  }
}
