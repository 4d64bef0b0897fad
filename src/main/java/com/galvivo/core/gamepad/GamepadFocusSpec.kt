package com.galvivo.core.gamepad

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * [GamepadFocusNavigator] 行为的页面规格。
 *
 * 把「焦点移动范围 / 取消目标 / 滚轮目标 / 高亮样式」抽象成可替换的 lambda，
 * 不同页面可以复用同一引擎，只换规格。
 *
 * @param targets 可聚焦 + 可点击的目标列表（先后顺序即循环顺序）
 * @param cancelTarget B 键时点击的「返回/取消」按钮；返回 null 表示页面没有取消按钮
 * @param scrollTarget 滚轮输入定位的容器（通常是列表）；返回 null 表示无可滚动目标
 * @param highlightStyle 各目标的绘制样式；默认按视图类型推断，见 [defaultHighlightStyleOf]
 * @param highlightOffsets 目标 rect 的逐边偏移；null 表示不调整。
 */
class GamepadFocusSpec(
    val targets: () -> List<View>,
    val cancelTarget: () -> View? = { null },
    val scrollTarget: () -> View? = { null },
    val highlightStyle: (View) -> GamepadFocusHighlightStyle = Companion::defaultHighlightStyleOf,
    val highlightOffsets: (View) -> GamepadFocusHighlightOffsets? = { null },
) {
    // The spec lambdas are called again on each step, revalidation and sync, so they should return
    // the page's current views.
    companion object {
        /**
         * 按视图类型推断默认高亮样式。
         *
         * - [GamepadFocusHighlightStyle.COMPACT]：[ImageView]、[CompoundButton]、[EditText]、
         *   [ViewGroup]，以及无背景的 [TextView]。
         * - [GamepadFocusHighlightStyle.STANDARD]：其余视图。
         */
        fun defaultHighlightStyleOf(view: View): GamepadFocusHighlightStyle = when {
            view is ImageView -> GamepadFocusHighlightStyle.COMPACT
            // Order matters: CompoundButton and EditText are TextViews, so they are matched before
            // the background test.
            view is CompoundButton -> GamepadFocusHighlightStyle.COMPACT
            view is EditText -> GamepadFocusHighlightStyle.COMPACT
            view is ViewGroup -> GamepadFocusHighlightStyle.COMPACT
            // Reached only by other TextViews, such as plain text or buttons.
            view is TextView && view.background == null -> GamepadFocusHighlightStyle.COMPACT
            else -> GamepadFocusHighlightStyle.STANDARD
        }
    }
}
