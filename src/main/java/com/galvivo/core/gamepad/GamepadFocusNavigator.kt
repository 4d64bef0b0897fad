/*
 * Drives gamepad focus across a page: it holds the current target weakly, picks it from the spec's
 * filtered target list, and draws a highlight for it in an overlay on the decor view. activate
 * must run first; it attaches the overlay view, registers a pre-draw listener that re-sizes and
 * re-syncs the highlight before every draw, and posts a default step onto the first target. The A
 * button becomes a synthetic touch down, then up or cancel, on the pointer dispatcher at the
 * center of the visible rect, with pressPoint tracking the single press in flight. onFrame turns
 * stick deflection into repeated steps and turns scroll input into wheel events on the scroll
 * target.
 */
package com.galvivo.core.gamepad

import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.galvivo.core.Logger
import java.lang.ref.WeakReference

/**
 * 手柄焦点导航与输入分发的核心引擎。
 *
 * @param decorView Activity 的 `window.decorView`，高亮框挂在它的 overlay 上
 * @param pointer  虚拟指针分发器，用于合成触屏按下 / 松开 / 取消与滚轮事件
 * @param spec     页面定义的焦点规则（目标列表、取消按钮、滚轮目标、高亮样式）
 */
class GamepadFocusNavigator(
    private val decorView: ViewGroup,
    private val pointer: VirtualPointerDispatcher,
    private val spec: GamepadFocusSpec,
) {
    /**
     * Sized to the whole decor view so its absolute-coordinate drawing lines up with screen rects.
     */
    private val highlight = FocusHighlightView(decorView.context)
    /**
     * Cache of the last geometry, style and offsets shown; syncHighlight compares against these to
     * skip redraws, and clears all of them together when focus is lost.
     */
    private val lastHighlightRect = Rect()
    private var lastHighlightStyle: GamepadFocusHighlightStyle? = null
    private var lastHighlightOffsets: GamepadFocusHighlightOffsets? = null
    /**
     * Weak, so a focused view removed from the hierarchy is not kept alive; focusedView also
     * re-checks validity on every read.
     */
    private var focusedRef: WeakReference<View>? = null

    /**
     * Non-null exactly while a synthetic touch is down; release and cancel reuse this point so the
     * gesture ends where it began.
     */
    private var pressPoint: PointF? = null

    /**
     * Last stick direction seen by onFrame, -1, 0 or 1, used to detect a change.
     */
    private var axisDirection = 0
    /**
     * Seconds left before the next repeated step while the stick is held.
     */
    private var axisRepeatCountdown = 0f
    /**
     * Uptime of the last accepted step; rejected steps do not update it.
     */
    private var lastStepUptime = 0L

    /**
     * Runs before every draw, so the highlight follows scrolling and layout changes; returning
     * true lets the draw proceed.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        layoutHighlight()
        syncHighlight()
        true
    }

    fun activate() {
        // Prevents adding the same highlight twice when activate is called again.
        if (highlight.parent == null) {
            decorView.overlay.add(highlight)
        }
        layoutHighlight()
        // preDraw 覆盖所有布局/滚动变化；observer 可能已失效，防御性包一层。
        runCatching { decorView.viewTreeObserver.removeOnPreDrawListener(preDrawListener) }
        runCatching { decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener) }
        // 当下还没放置过焦点 → 默认落到列表第一项。post 保证列表内容先到位。
        decorView.post {
            // The parent check skips the default step if deactivate ran before this block; an
            // existing valid focus is kept. A step made within the last 150 ms makes this one a
            // no-op.
            if (highlight.parent != null && focusedView() == null) step(1)
        }
        Logger.d(TAG, "[GamepadFocus] activated")
    }

    fun deactivate() {
        cancelPress()
        runCatching { decorView.viewTreeObserver.removeOnPreDrawListener(preDrawListener) }
        decorView.overlay.remove(highlight)
        // With the reference dropped, the next activate lands focus on the first target again.
        focusedRef = null
        Logger.d(TAG, "[GamepadFocus] deactivated")
    }

    /**
     * 把高亮框 layout 到 decorView 的完整尺寸。[FocusHighlightView] 用绝对坐标绘制，
     * 必须填满画布才能与屏幕坐标下的 rect 对齐，因此不随内容动态 resize。
     */
    private fun layoutHighlight() {
        val w = decorView.width
        val h = decorView.height
        // Before the first layout the size is zero; the pre-draw listener retries later.
        if (w <= 0 || h <= 0) return
        // Skips measure and layout on the frames where the size is unchanged.
        if (highlight.width == w && highlight.height == h) return
        highlight.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        highlight.layout(0, 0, w, h)
    }

    /**
     * 焦点移动/跳转。[delta] +1 下一项，-1 上一项；列表循环。
     *
     * 距上次跳转不足 [STEP_MIN_INTERVAL_MS] 时忽略。没有有效目标时清空焦点。
     * 当前无焦点时，向前落到第一项，向后落到最后一项。
     */
    fun step(delta: Int) {
        val now = SystemClock.uptimeMillis()
        // Debounce shared by stick repeats and the posted default step: a step at 1000 ms blocks
        // one at 1100 ms, and one at 1150 ms is accepted.
        if (now - lastStepUptime < STEP_MIN_INTERVAL_MS) return
        lastStepUptime = now

        val t = spec.targets().filter { view -> isValidTarget(view) }
        if (t.isEmpty()) {
            // The highlight is not refreshed here; it clears on the next syncHighlight call, such
            // as from the pre-draw listener.
            focusedRef = null
            return
        }

        val cur = focusedView()
        val curIndex = if (cur != null) t.indexOf(cur) else -1
        val next = when {
            // Adding t.size keeps the value non-negative for delta -1: with 4 targets, index 0
            // gives (0 - 1 + 4) % 4 = 3, and index 3 with +1 gives 0.
            curIndex >= 0 -> (curIndex + delta + t.size) % t.size
            delta < 0 -> t.lastIndex
            else -> 0
        }

        setFocus(t[next])
    }

    /**
     * 焦点有效性自愈入口，由调用方按需触发。
     *
     * - 当前焦点仍在有效目标列表中 → 不动
     * - 列表非空但当前焦点失效 → 落到列表第一项
     * - 列表为空 → 清空焦点
     *
     * 与 [step] 的区别：本方法只在焦点失效时才动，正常移动仍走 [step]。
     */
    fun revalidateFocus() {
        val targets = spec.targets().filter { view -> isValidTarget(view) }
        val cur = focusedView()
        // focusedView already checks validity; contains also requires the view to still be in the
        // spec's list.
        val curValid = cur != null && targets.contains(cur)
        Logger.d(TAG, "[GamepadFocus] revalidateFocus targets=${targets.size} " +
                "current=${cur?.javaClass?.simpleName} inList=$curValid")

        when {
            curValid -> Unit
            targets.isNotEmpty() -> setFocus(targets[0])
            else -> {
                focusedRef = null
                // Clears the highlight at once, unlike the empty branch of step.
                syncHighlight()
            }
        }
    }

    /**
     * 焦点放置入口。把 [view] 标记为当前焦点并同步滚动（requestRectangleOnScreen）
     * 与高亮（syncHighlight）。[step] 与 [revalidateFocus] 均从此处收敛。
     */
    private fun setFocus(view: View) {
        focusedRef = WeakReference(view)

        // 滚动让该项进入可视区。
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), false)
        // Reads the visible rect now; if scrolling is still pending, the pre-draw listener updates
        // the highlight afterwards.
        syncHighlight()
    }

    private fun focusedView(): View? {
        val view = focusedRef?.get() ?: return null
        return view.takeIf { isValidTarget(it) }
    }

    /**
     * 目标的「有效性」判定：必须仍挂接在 window 上、可见且可用。
     */
    private fun isValidTarget(view: View): Boolean =
        view.isAttachedToWindow && view.isShown && view.isEnabled

    /** A（按下）：在当前焦点处合成触屏按下（焦点不变）。 */
    fun pressFocused() {
        // Only one press at a time; a repeated A down is ignored until release or cancel.
        if (pressPoint != null) return
        val v = focusedView()
        val r = v?.let { visibleRectOf(it) }
        if (v == null || r == null) {
            Logger.d(TAG, "[GamepadFocus] pressFocused skip - view=${v?.javaClass?.simpleName} rect=$r")
            return
        }
        // Uses the center of the visible part, so a partly clipped view is pressed inside what is
        // on screen.
        val p = PointF(r.exactCenterX(), r.exactCenterY())
        Logger.d(TAG, "[GamepadFocus] pressFocused ${v.javaClass.simpleName} rect=$r point=$p")
        pressPoint = p
        pointer.touchDown(p.x, p.y)
    }

    /** A 松开：结束按压，仅此刻触发点击。 */
    fun releaseFocused() {
        val p = pressPoint ?: return
        // Cleared before touchUp, so any call made during dispatch sees no press in flight.
        pressPoint = null
        pointer.touchUp(p.x, p.y)
    }

    /** 取消：结束未完成的按压而不触发点击。 */
    fun cancelPress() {
        val p = pressPoint ?: return
        pressPoint = null
        pointer.touchCancel(p.x, p.y)
    }

    /** B（返回）：点击页面声明的取消目标。 */
    fun clickCancelTarget() {
        // No cancel click while an A press is down, so two synthetic gestures never interleave.
        if (pressPoint != null) return
        val v = spec.cancelTarget()?.takeIf { isValidTarget(it) }
        val r = v?.let { visibleRectOf(it) }
        if (v == null || r == null) {
            Logger.d(TAG, "[GamepadFocus] clickCancelTarget skip - target=${v?.javaClass?.simpleName} valid=${v != null} rect=$r")
            return
        }
        Logger.d(TAG, "[GamepadFocus] clickCancelTarget ${v.javaClass.simpleName} rect=$r")
        // A down followed at once by an up forms a tap at the target's visible center.
        pointer.touchDown(r.exactCenterX(), r.exactCenterY())
        pointer.touchUp(r.exactCenterX(), r.exactCenterY())
    }

    /**
     * 每帧调用，处理摇杆（焦点移动）与滚轮输入。
     *
     * @param deltaSec 自上帧以来的秒数
     * @param navX 摇杆 X（右正）
     * @param navY 摇杆 Y（下正）
     * @param scrollH 滚轮横向，右正
     * @param scrollV 滚轮纵向，下正
     */
    fun onFrame(deltaSec: Float, navX: Float, navY: Float, scrollH: Float, scrollV: Float) {
        // 焦点移动（长按重复）。
        val dir = when {
            // Either axis can trigger, and positive is checked first: navX 0.8 with navY -0.9
            // gives +1. Right or down moves forward, left or up moves back.
            navX > AXIS_THRESHOLD || navY > AXIS_THRESHOLD -> 1
            navX < -AXIS_THRESHOLD || navY < -AXIS_THRESHOLD -> -1
            else -> 0
        }
        when {
            // Any change, including release to 0, steps once immediately and restarts the delay.
            dir != axisDirection -> {
                axisDirection = dir
                axisRepeatCountdown = AXIS_REPEAT_DELAY_SEC
                if (dir != 0) step(dir)
            }
            dir != 0 -> {
                // While held, the first repeat comes after 0.4 s and later ones every 0.25 s; at
                // about 60 fps this is roughly 24 frames, then 15.
                axisRepeatCountdown -= deltaSec
                if (axisRepeatCountdown <= 0f) {
                    axisRepeatCountdown = AXIS_REPEAT_INTERVAL_SEC
                    step(dir)
                }
            }
        }

        // 摇杆 → 滚轮。
        if (scrollH != 0f || scrollV != 0f) {
            val target = spec.scrollTarget()?.takeIf { isValidTarget(it) }
            val r = target?.let { visibleRectOf(it) }
            if (r != null) {
                // Scaled by frame time so speed does not depend on frame rate: full deflection at
                // deltaSec 0.016 gives 0.16 notches, or 10 per second.
                val notches = SCROLL_NOTCHES_PER_SEC * deltaSec
                // Only the vertical value has its sign flipped relative to the input.
                pointer.scroll(
                    r.exactCenterX(),
                    r.exactCenterY(),
                    scrollH * notches,
                    -scrollV * notches,
                )
            }
        }
    }

    /**
     * 根据当前焦点刷新高亮。几何、样式与偏移均未变时跳过，避免重复重绘。
     */
    private fun syncHighlight() {
        val view = focusedView()
        val rect = view?.let { visibleRectOf(it) }
        if (view == null || rect == null) {
            // Resetting the cache makes the next show redraw even if focus returns to the same
            // rect.
            lastHighlightRect.setEmpty()
            lastHighlightStyle = null
            lastHighlightOffsets = null
            highlight.clear()
            return
        }
        val style = spec.highlightStyle(view)
        val offsets = spec.highlightOffsets(view)
        if (rect == lastHighlightRect && style == lastHighlightStyle && offsets == lastHighlightOffsets) return
        // Copies into the cached rect, since rect is a new object on each call.
        lastHighlightRect.set(rect)
        lastHighlightStyle = style
        lastHighlightOffsets = offsets
        highlight.show(rect, style, offsets)
    }

    /** 视图在屏幕上的可见内容矩形；空矩形返回 null。 */
    private fun visibleRectOf(view: View): Rect? {
        val r = Rect()
        // Returns false when no part of the view is visible on screen.
        if (!view.getGlobalVisibleRect(r)) return null
        if (r.isEmpty) return null
        // 无背景的 ImageView 按 padding 内缩到内容区域。
        if (view is ImageView && view.background == null) {
            // Insets the visible rect, not the full bounds: visible (0,0,100,100) with padding 10
            // on all sides gives (10,10,90,90).
            val notInset = Rect(
                r.left + view.paddingLeft,
                r.top + view.paddingTop,
                r.right - view.paddingRight,
                r.bottom - view.paddingBottom,
            )
            // padding 大到内容挤没时退回完整可见矩形，保证焦点可见。
            if (!notInset.isEmpty) return notInset
        }
        return r
    }

    companion object {
        private const val TAG = "HiveGamepad"

        /** 摇杆过阈值才触发焦点移动，防漂移。 */
        private const val AXIS_THRESHOLD = 0.5f

        /** 长按摇杆重复移动的初始延迟（秒）。 */
        private const val AXIS_REPEAT_DELAY_SEC = 0.4f

        /** 长按摇杆重复移动的间隔（秒）。 */
        private const val AXIS_REPEAT_INTERVAL_SEC = 0.25f

        /** 满偏转每秒滚轮刻度数（notch）。 */
        private const val SCROLL_NOTCHES_PER_SEC = 10f

        /** 焦点跳转的最小间隔（毫秒）。 */
        private const val STEP_MIN_INTERVAL_MS = 150L
    }
}
