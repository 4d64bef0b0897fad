/*
 * Keeps a registry of cursor controllers, one per window taken over by attach. Attach swaps the
 * window callback for a wrapper and installs a controller; detach uninstalls it and restores the
 * wrapped callback. Controllers are held through weak references, and forEachController prunes
 * cleared ones as it goes, so each window- or view-level query walks the live controllers and
 * filters them with ownsWindow or ownsView. Both global flags notify every controller on the main
 * thread when they change.
 */
package com.galvivo.core.gamepad

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.View
import android.view.Window
import com.galvivo.core.Logger
import java.lang.ref.WeakReference

/**
 * Hive Core 手柄的对外单例入口。
 *
 * 典型接入：
 * ```kotlin
 * // 业务侧显式接管特定 Window/Dialog
 * HiveGamepad.attach(window)
 * HiveGamepad.detach(window)
 *
 * ```
 *
 * 全局总开关：
 * - 通过 [enableGameController] 控制手柄是否对接入模块生效。默认为 `true`，
 *   变更后会通知所有已接管的控制器刷新。
 */
object HiveGamepad {
    private const val TAG = "HiveGamepad"
    /**
     * Bound to the main looper, so flag-change notifications reach controllers on the UI thread
     * whichever thread set the flag.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 手柄总开关。默认开启。
     *
     * 变更后在主线程对所有控制器调用 refresh。
     * 字段为 @Volatile，可从任意线程读取。
     */
    @Volatile
    var enableGameController: Boolean = true
        set(value) {
            // Writing the same value is a no-op, so repeated writes trigger no refresh.
            if (field == value) return
            field = value
            Logger.d(TAG, "[$TAG] enableGameController changed: $value")
            mainHandler.post {
                forEachController { it.refresh() }
            }
        }

    /**
     * 自定义 IME 总开关。默认关闭。
     *
     * 关闭时 [onWebViewTextInput] 不做处理。
     * 变更后在主线程通知所有控制器。字段为 @Volatile。
     */
    @Volatile
    var useCustomIME: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            Logger.d(TAG, "[$TAG] useCustomIME changed: $value")
            mainHandler.post {
                forEachController { it.onUseCustomIMEChanged() }
            }
        }

    /**
     * Entries are added only by attach and are dropped by forEachController once their controller
     * has been garbage collected.
     */
    private val controllers = mutableListOf<WeakReference<GamepadCursorController>>()

    /**
     * 接管指定 Window：用 [GamepadWindowCallback] 包装原有 callback 并安装 [GamepadCursorController]。
     * callback 为空或已接管时不做处理；异常只记录日志。
     */
    fun attach(window: Window?) {
        if (window == null) return
        val result = runCatching {
            val original = window.callback
            // A window that is already wrapped is skipped, so a second attach stacks no wrapper
            // and registers no second controller.
            if (original == null || original is GamepadWindowCallback) return@runCatching
            val controller = GamepadCursorController(window)
            window.callback = GamepadWindowCallback(original, controller)
            controllers += WeakReference(controller)
            controller.install()
            Logger.d(TAG, "[$TAG] attached: ${window.context.javaClass.simpleName}")
        }
        result.exceptionOrNull()?.let {
            Logger.w(TAG, "[$TAG] attach failed: $it")
        }
    }

    /**
     * 设置指定 Window 的手柄方向键焦点策略，并确保 Window 已接管。
     */
    fun setFocusSpec(window: Window?, spec: GamepadFocusSpec?) {
        if (window == null) return
        // Attach does nothing for a window that is already wrapped, so this only makes sure a
        // controller exists before the spec goes to the controllers owning the window.
        attach(window)
        forEachController {
            if (it.ownsWindow(window)) {
                it.setFocusSpec(spec)
            }
        }
    }

    /**
     * 让指定 Window 上的手柄焦点策略马上重新验证一次 currentFocus。
     */
    fun revalidateFocus(window: Window?) {
        if (window == null) return
        forEachController {
            if (it.ownsWindow(window)) {
                it.revalidateFocus()
            }
        }
    }

    /**
     * 判断指定输入事件是否命中虚拟光标"点击"语义
     */
    fun isSelectKey(device: InputDevice?, keyCode: Int): Boolean =
        GamepadKeyMap.actionOf(device, keyCode) == GamepadAction.CLICK

    /**
     * 判断指定输入事件是否命中虚拟光标"取消"语义。
     */
    fun isCancelKey(device: InputDevice?, keyCode: Int): Boolean =
        GamepadKeyMap.actionOf(device, keyCode) == GamepadAction.BACK

    /**
     * 便捷方法：对 [Dialog] 应用手柄按键映射（已做异常兜底）。
     * 系统原生对话框（AlertDialog / 权限弹窗等）用这个入口即可。
     */
    fun applySystemUiKeyMap(dialog: Dialog?) {
        if (dialog == null) return
        runCatching { GamepadSystemUiKeyMap.apply(dialog) }
            .onFailure { Logger.w(TAG, "[$TAG] applySystemUiKeyMap(dialog) failed: $it") }
    }

    /**
     * 撤销 [attach] 的接管，并恢复原始 [Window.Callback]。
     */
    fun detach(window: Window?) {
        if (window == null) return
        // Returns quietly when the current callback is not the wrapper, such as a window that was
        // never attached.
        val wrapped = window.callback as? GamepadWindowCallback ?: return
        wrapped.controller.uninstall()
        window.callback = wrapped.wrapped
        Logger.d(TAG, "[$TAG] detached: ${window.context.javaClass.simpleName}")
    }

    /**
     * Returns true only when the custom IME is on and an active controller owns the view. The
     * first such controller shows the keyboard for an editable focus or hides it otherwise, and
     * later matches are skipped.
     */
    fun onWebViewTextInput(webView: View, hasEditableFocus: Boolean): Boolean {
        if (!useCustomIME) return false
        var handled = false
        forEachController { controller ->
            if (!handled && controller.isActive && controller.ownsView(webView)) {
                if (hasEditableFocus) controller.showKeyboard(webView)
                else controller.hideKeyboard()
                handled = true
            }
        }
        return handled
    }

    /**
     * 当 [window] 为 null 时返回 false。
     */
    fun isCursorActive(window: Window?): Boolean {
        if (window == null) return false
        var active = false
        forEachController { controller ->
            if (controller.isActive && controller.ownsWindow(window)) {
                active = true
            }
        }
        return active
    }

    fun isCursorActive(view: View?): Boolean {
        if (view == null) return false
        var active = false
        forEachController { controller ->
            if (controller.isActive && controller.ownsView(view)) {
                active = true
            }
        }
        return active
    }

    /**
     * Only active owners are asked, in order; if one returns false, the next owner gets a try, and
     * the result stays false when none succeeds.
     */
    fun showNumericKeyboard(window: Window?, listener: GamepadNumericInputListener): Boolean {
        if (window == null) return false

        var shown = false
        forEachController { controller ->
            if (!shown && controller.isActive && controller.ownsWindow(window)) {
                shown = controller.showNumericKeyboard(listener)
            }
        }
        return shown
    }

    /**
     * Unlike showing, hiding reaches every owning controller whether or not it is active.
     */
    fun hideNumericKeyboard(window: Window?) {
        if (window == null) return
        forEachController { controller ->
            if (controller.ownsWindow(window)) {
                controller.hideNumericKeyboard()
            }
        }
    }

    /**
     * Removing through the iterator prunes cleared references without breaking the loop.
     */
    private fun forEachController(block: (GamepadCursorController) -> Unit) {
        val iterator = controllers.iterator()
        while (iterator.hasNext()) {
            val controller = iterator.next().get()
            if (controller == null) {
                iterator.remove()
                continue
            }
            block(controller)
        }
    }

}
