/*
 * Turns gamepad input on one window into either a virtual mouse cursor or a focus navigator, and
 * sends text typed on an in-window keyboard panel to the input that owns focus. install ties start
 * and stop to the decor view's attachment, and refresh activates only when the controller is
 * started, the enable flag is on and a gamepad is connected. While active, handleKeyEvent and
 * handleGenericMotionEvent only record button and axis state; a Choreographer frame loop then
 * moves the cursor, injects touch moves and scrolls, or feeds the navigator. In custom-IME mode
 * the window's soft input is forced hidden and focused EditTexts get the drawn keyboard; otherwise
 * the cursor hides while the system keyboard is up. The cursor position lives in a companion
 * PointF, so every controller in the process starts where the last one left it.
 */
package com.galvivo.core.gamepad

import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import com.galvivo.core.Logger
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * 虚拟鼠标控制器，负责游戏手柄输入处理与虚拟指针/键盘转发。
 * 核心职责：光标/焦点模式切换、自绘输入法、光标移动与事件注入。
 *
 * @param window 所在窗口
 */
class GamepadCursorController(private val window: Window) :
    GamepadDeviceMonitor.Listener {

    /** 窗口根视图 DecorView，光标浮层和自绘输入法的宿主容器 */
    private val decorView: ViewGroup = window.decorView as ViewGroup
    /** 屏幕像素密度，用于 dp/px 换算 */
    private val density: Float = decorView.resources.displayMetrics.density
    /** 光标浮层视图 */
    private val overlay = CursorOverlayView(decorView.context)
    /** 虚拟指针事件分发器，向窗口注入模拟触摸事件 */
    private val pointer = VirtualPointerDispatcher(window)

    /** 是否已激活手柄控制模式 */
    var isActive = false
        /**
         * Only activate sets this to true and only deactivate sets it to false; callers outside
         * can read it but not change it.
         */
        private set

    /** 是否已启动 */
    private var isStarted = false

    /** 焦点导航模式绑定规格（null 为光标模式） */
    private var focusSpec: GamepadFocusSpec? = null

    /** 焦点导航器实例，仅焦点模式下有效 */
    private var focusNavigator: GamepadFocusNavigator? = null

    /**
     * 设置焦点导航模式绑定规格。
     *
     * @param spec 焦点导航规格；null 则为光标模式
     */
    fun setFocusSpec(spec: GamepadFocusSpec?) {
        // Equal specs, including null to null, change nothing, so repeated calls with the same
        // spec cost nothing.
        if (focusSpec == spec) return
        focusSpec = spec
        // When already active, a full teardown and rebuild switches between cursor and focus mode
        // at once; when inactive, the new spec takes effect on the next activate.
        if (isActive) {
            deactivate()
            activate()
        }
    }

    /**
     * 触发焦点校验
     */
    fun revalidateFocus() {
        // Does nothing in cursor mode, where no navigator exists.
        focusNavigator?.revalidateFocus()
    }

    /** 已临时抑制 showSoftInputOnFocus 的输入框引用 */
    private val suppressedEditTexts = mutableListOf<WeakReference<EditText>>()

    /** 当前输入目标视图（弱引用），隐藏键盘时置空 */
    private var inputTarget: WeakReference<View>? = null

    /** 自绘输入法键盘面板 */
    private var keyboard: GamepadKeyboardView? = null

    /** 数字键盘面板 */
    private var numericKeyboard: GamepadNumericKeyboardView? = null

    /** OS IME 在手柄激活时的原始软键盘模式（null 表示未处于手柄抑制期） */
    private var originalSoftInputMode: Int? = null

    /**
     * 焦点变化监听（仅自绘输入法模式）：
     * - 输入框获焦弹出自绘键盘
     * - 焦点移到其他视图（WebView 除外）时收起键盘
     */
    private val focusChangeListener =
        ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (!isActive || !HiveGamepad.useCustomIME) return@OnGlobalFocusChangeListener
            // A WebView gaining focus leaves the keyboard alone, so a keyboard shown with a
            // WebView target is not closed by the WebView itself taking focus; any other
            // non-EditText view closes it.
            when (newFocus) {
                is EditText -> onEditTextFocused(newFocus)
                is WebView -> Unit
                else -> hideKeyboard()
            }
        }

    /** 键盘事件监听，将输入路由到焦点输入目标 */
    private val keyboardListener = object : GamepadKeyboardView.Listener {
        // Each callback reads the weak target when the key is pressed, so after hideKeyboard
        // clears it, or the view is collected, GamepadTextInjector receives null.
        override fun onText(text: String) {
            GamepadTextInjector.insertText(inputTarget?.get(), text)
        }

        override fun onBackspace() {
            GamepadTextInjector.backspace(inputTarget?.get())
        }

        override fun onEnter() {
            GamepadTextInjector.enter(inputTarget?.get())
        }

        override fun onClose() {
            // Uses the user-close path rather than hideKeyboard so a focused web field is also
            // blurred.
            closeKeyboardByUser()
        }
    }

    /** 当前摇杆水平轴值 [-1, 1] */
    private var stickX = 0f

    /** 当前摇杆垂直轴值 [-1, 1] */
    private var stickY = 0f

    /** D-Hat 十字键水平轴值（备用） */
    private var hatX = 0f

    /** D-Hat 十字键垂直轴值（备用） */
    private var hatY = 0f

    /** 方向键左是否按住 */
    private var dpadLeft = false

    /** 方向键右是否按住 */
    private var dpadRight = false

    /** 方向键上是否按住 */
    private var dpadUp = false

    /** 方向键下是否按住 */
    private var dpadDown = false

    /** 右摇杆水平轴（滚动） */
    private var scrollX = 0f

    /** 右摇杆垂直轴（滚动） */
    private var scrollY = 0f

    /** Choreographer 帧回调标志，驱动每帧光标移动 */
    private var frameLoopRunning = false

    /** 上一帧时间戳（纳秒），用于计算帧间隔 */
    private var lastFrameNanos = 0L

    /**
     * View 附着状态监听：
     * - attached：启动监听手柄插拔并检查当前状态
     * - detached：停止监听并回收资源
     */
    private val attachStateListener = object : View.OnAttachStateChangeListener {
        // Start and stop follow the decor view's attachment, so the controller stays idle whenever
        // the window is detached.
        override fun onViewAttachedToWindow(v: View) = start()
        override fun onViewDetachedFromWindow(v: View) = stop()
    }

    /**
     * Kept as one instance so stopFrameLoop can remove exactly the callback that was posted; a
     * fresh lambda on each post could not be removed.
     */
    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        onFrame(frameTimeNanos)
    }

    // ===== 依附 / 拆卸 =====

    /**
     * 安装控制器：添加附着监听，若已附着则立即启动。
     */
    fun install() {
        // The listener is added before the attached check so later detach and reattach cycles are
        // tracked too; if the view is already attached no attach callback will come, so start runs
        // now.
        decorView.addOnAttachStateChangeListener(attachStateListener)
        if (decorView.isAttachedToWindow) start()
    }

    /**
     * 卸载控制器：移除附着监听并停止所有监听。
     */
    fun uninstall() {
        // stop runs even when the view is still attached, so uninstall leaves no overlay, keyboard
        // or monitor registration behind.
        decorView.removeOnAttachStateChangeListener(attachStateListener)
        stop()
    }

    /**
     * 启动控制器：开始监听手柄插拔并检查当前连接状态。
     */
    private fun start() {
        // Guarded so an attach callback arriving after install's own start call does not run
        // refresh twice.
        if (isStarted) return
        isStarted = true
        refresh()
    }

    /**
     * 停止控制器：停用控制模式并解除手柄监听。
     */
    private fun stop() {
        // deactivate runs first, then updateMonitorRegistration sees isStarted false and
        // unregisters from the device monitor.
        if (!isStarted) return
        isStarted = false
        deactivate()
        updateMonitorRegistration()
    }

    /**
     * 根据手柄连接状态与开关重新评估是否激活控制模式。
     */
    fun refresh() {
        updateMonitorRegistration()
        // All three must hold. Example: started and enabled but with the pad unplugged gives
        // false, so an active controller deactivates; replugging triggers
        // onGamepadConnectionChanged and this check passes again.
        val shouldActive = isStarted &&
            HiveGamepad.enableGameController &&
            GamepadDeviceMonitor.isGamepadConnected()
        if (shouldActive == isActive) return
        if (shouldActive) activate() else deactivate()
    }

    /**
     * Tracks whether this controller is registered with GamepadDeviceMonitor, so add and remove
     * happen only on real transitions.
     */
    private var isMonitoring = false

    private fun updateMonitorRegistration() {
        // Registration depends on started and enabled but not on connection, so a pad plugged in
        // later still reaches onGamepadConnectionChanged.
        val should = isStarted && HiveGamepad.enableGameController
        if (should == isMonitoring) return
        isMonitoring = should
        if (should) {
            GamepadDeviceMonitor.addListener(decorView.context, this)
        } else {
            GamepadDeviceMonitor.removeListener(this)
        }
    }

    /**
     * Any connection change re-runs the full activation decision.
     */
    override fun onGamepadConnectionChanged(isConnected: Boolean) {
        refresh()
    }

    // ===== OS 输入法隔离 =====

    /**
     * 手柄激活时抑制 OS softInputMode 的焦点自动弹出。
     */
    private fun suppressWindowIme() {
        // The snapshot is taken only once per suppression, so a second call cannot overwrite the
        // original mode with the already hidden one.
        if (originalSoftInputMode != null) return
        try {
            val current = window.attributes.softInputMode
            originalSoftInputMode = current
            // 保留 adjust 位，状态位改为 ALWAYS_HIDDEN
            val hidden = (current and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            window.setSoftInputMode(hidden)
        } catch (_: Throwable) {
        }
    }

    /**
     * 恢复时恢复 OS softInputMode 为手柄激活前快照。
     */
    private fun restoreWindowIme() {
        // The snapshot is cleared before the call, so even if setSoftInputMode throws the next
        // suppressWindowIme takes a fresh snapshot.
        val original = originalSoftInputMode ?: return
        originalSoftInputMode = null
        try {
            window.setSoftInputMode(original)
        } catch (_: Throwable) {
        }
    }

    // ===== OS IME 可见性感应 =====

    private val imeVisibilityListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Runs on every global layout but acts only in system-IME mode while active.
        if (isActive && !HiveGamepad.useCustomIME) updateImeVisibility()
    }

    /**
     * True while the system keyboard is visible; key and motion handlers then swallow gamepad
     * input instead of moving the cursor.
     */
    private var isCursorHiddenByIme = false

    private fun updateImeVisibility() {
        // 系统键盘可见时隐藏光标并取消虚拟触摸，收起后恢复
        val visible = isOsImeVisible()
        // Acts only on visibility changes, so repeated layouts with the same keyboard state do
        // nothing.
        if (visible == isCursorHiddenByIme) return
        isCursorHiddenByIme = visible
        if (visible) {
            // Cancels any injected press so the view under the cursor is not left holding a touch
            // while the cursor is hidden.
            pointer.touchCancel(getCursorWindowX(), getCursorWindowY())
            stopFrameLoop()
            resetInputState()
            overlay.visibility = View.INVISIBLE
            Logger.d(TAG, "[GamepadCursor] cursor hidden (OS IME visible)")
        } else {
            overlay.visibility = View.VISIBLE
            // Brought to front again because views added while the cursor was hidden may now lie
            // above the overlay.
            overlay.bringToFront()
            Logger.d(TAG, "[GamepadCursor] cursor restored (OS IME hidden)")
        }
    }

    /**
     * 判断系统输入法是否可见。
     *
     * API 30+ 读 decorView 根窗口 insets 的 ime() 可见性；否则回退底部 inset 差阈值。
     *
     * @return 系统输入法是否可见
     */
    private fun isOsImeVisible(): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A missing insets object, before the view is attached, counts as not visible.
                val root = decorView.rootWindowInsets ?: return false
                return root.isVisible(WindowInsets.Type.ime())
            }
            @Suppress("DEPRECATION")
            val root = decorView.rootWindowInsets ?: return false
            @Suppress("DEPRECATION")
            return root.systemWindowInsetBottom - root.stableInsetBottom > density * IME_MIN_VISIBLE_HEIGHT_DP
        } catch (_: Throwable) {
            // Any failure reading insets is treated as no keyboard, so the cursor stays shown.
            return false
        }
    }

    // ===== 激活 / 停用 =====

    /**
     * 激活手柄控制模式：挂载光标浮层、抑制 OS IME、安装可见性监听、定位光标。
     */
    private fun activate() {
        // Set first because the posted runnables and listeners below all check isActive.
        isActive = true
        // Placed before the mode branch, so focus mode also gets the soft input suppression.
        if (HiveGamepad.useCustomIME) suppressWindowIme()

        val spec = focusSpec
        if (spec != null) {
            // 焦点导航模式：不挂载光标浮层，由焦点导航器接管
            val nav = GamepadFocusNavigator(decorView, pointer, spec)
            nav.activate()
            focusNavigator = nav
            Logger.d(TAG, "[GamepadCursor] activated (focus mode)")
            return
        }

        // Added only once and at full size, so overlay coordinates line up with the decor view's.
        if (overlay.parent == null) decorView.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.bringToFront()
        // Before layout the width is 0, so positioning is posted; the re-check covers a deactivate
        // that ran before the post.
        if (decorView.width > 0) applyInitialPosition()
        else decorView.post { if (isActive && decorView.width > 0) applyInitialPosition() }
        try {
            decorView.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
        } catch (_: Throwable) {}
        if (HiveGamepad.useCustomIME) {
            // 若激活瞬间有输入框已处于焦点，立即处理
            decorView.post {
                if (!isActive) return@post
                decorView.findFocus()?.let { if (it is EditText) onEditTextFocused(it) }
            }
        } else {
            // 系统输入法监听：键盘弹出时隐藏光标
            try {
                decorView.viewTreeObserver.addOnGlobalLayoutListener(imeVisibilityListener)
            } catch (_: Throwable) {}
            // Evaluates once now in case the system keyboard was already open when activation
            // began.
            updateImeVisibility()
        }
        Logger.d(TAG, "[GamepadCursor] activated")
    }

    /**
     * 停用手柄控制模式：释放虚拟触摸、移除浮层视图、清理焦点导航器。
     */
    private fun deactivate() {
        // Skips only when neither mode left anything behind, so repeated stop calls are cheap
        // while half-finished state is still cleaned up.
        if (!isActive && overlay.parent == null && focusNavigator == null) return
        isActive = false
        // Does nothing unless suppressWindowIme had taken a snapshot.
        restoreWindowIme()
        focusNavigator?.deactivate()
        focusNavigator = null
        // Cancels at the current cursor position so an injected press never outlives the active
        // mode.
        pointer.touchCancel(getCursorWindowX(), getCursorWindowY())
        stopFrameLoop()
        resetInputState()
        try {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(imeVisibilityListener)
        } catch (_: Throwable) {}
        // Reset so the next activation starts with the cursor shown, even if the system keyboard
        // was up at teardown.
        isCursorHiddenByIme = false
        overlay.visibility = View.VISIBLE
        try {
            decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        } catch (_: Throwable) {}
        // Removing the keyboard also turns showSoftInputOnFocus back on for every suppressed
        // EditText.
        removeKeyboard()
        removeNumericKeyboard()
        overlay.parent?.let { (it as? ViewGroup)?.removeView(overlay) }
        Logger.d(TAG, "[GamepadCursor] deactivated")
    }

    // ===== 定位 =====

    /**
     * 激活后应用初始光标位置（优先恢复共享位置，否则居中）。
     */
    private fun applyInitialPosition() {
        // Negative means no position was ever stored; once stored it is clamped to at least 0.
        // Example: first activation on a 1080x1920 decor places the cursor at 540, 960.
        val targetX = if (sharedPosition.x >= 0f) sharedPosition.x else decorView.width / 2f
        val targetY = if (sharedPosition.y >= 0f) sharedPosition.y else decorView.height / 2f
        moveCursorTo(targetX, targetY)
    }

    /**
     * 重置所有输入状态（摇杆/Hat/方向键/滚动轴归零）。
     */
    private fun resetInputState() {
        // Clears all held inputs so the frame loop sees no stale motion after the cursor is hidden
        // or the mode ends.
        stickX = 0f
        stickY = 0f
        hatX = 0f
        hatY = 0f
        dpadLeft = false
        dpadRight = false
        dpadUp = false
        dpadDown = false
        scrollX = 0f
        scrollY = 0f
    }

    // ===== 输入处理 =====

    /**
     * 获取光标当前窗口坐标 X：光标浮层视图坐标 + 浮层视图左偏移。
     *
     * @return 光标窗口坐标 X
     */
    private fun getCursorWindowX(): Float = overlay.cursorX + overlay.left

    /**
     * 获取光标当前窗口坐标 Y：光标浮层视图坐标 + 浮层视图上偏移。
     *
     * @return 光标窗口坐标 Y
     */
    private fun getCursorWindowY(): Float = overlay.cursorY + overlay.top

    /**
     * 处理按键事件：方向键记录状态并驱动移动；A 键触发虚拟触摸；B 键返回。
     *
     * @param event 按键事件
     * @return true 表示已消费该事件
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Inactive controllers and non-gamepad devices return false so the event continues through
        // normal dispatch.
        if (!isActive) return false
        if (!GamepadDeviceMonitor.isGamepadDevice(event.device)) return false
        dumpKeyEvent(event)
        // While the system keyboard is shown every gamepad key is consumed; only a Back release
        // does anything, closing that keyboard.
        if (isCursorHiddenByIme) {
            // 手柄按返回关闭系统键盘
            if ((GamepadKeyMap.actionOf(event.device, event.keyCode) == GamepadAction.BACK ||
                        event.keyCode == KeyEvent.KEYCODE_BACK) &&
                event.action == KeyEvent.ACTION_UP
            ) {
                // 光标已隐藏时仅关闭系统键盘
                hideSystemIme()
            }
            // Consumed so no key reaches the window while the cursor is hidden.
            return true
        }
        // Anything other than ACTION_DOWN, including ACTION_UP, counts as released.
        val down = event.action == KeyEvent.ACTION_DOWN

        // 方向键只记录按住状态，移动统一由帧循环处理
        when (event.keyCode) {
            // A release also calls ensureFrameLoop; the loop stops itself once no input remains,
            // so this does not keep it running.
            KeyEvent.KEYCODE_DPAD_LEFT -> { dpadLeft = down; ensureFrameLoop() }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { dpadRight = down; ensureFrameLoop() }
            KeyEvent.KEYCODE_DPAD_UP -> { dpadUp = down; ensureFrameLoop() }
            KeyEvent.KEYCODE_DPAD_DOWN -> { dpadDown = down; ensureFrameLoop() }
            else -> {
                val navigator = focusNavigator
                when (GamepadKeyMap.actionOf(event.device, event.keyCode)) {
                    // In focus mode auto-repeat DOWN events are ignored, so holding A presses the
                    // focused element only once.
                    GamepadAction.CLICK -> if (navigator != null) {
                        // 焦点模式：A 按压/松开焦点元素
                        when (event.action) {
                            KeyEvent.ACTION_DOWN -> {
                                if (event.repeatCount == 0) navigator.pressFocused()
                            }

                            KeyEvent.ACTION_UP -> navigator.releaseFocused()
                        }
                    } else when (event.action) {
                        KeyEvent.ACTION_DOWN -> {
                            if (event.repeatCount == 0) {
                                // 注入触摸 DOWN 前，标记是否落在键盘区，供松开时判断是否重开键盘
                                touchDownOnKeyboard = isPointOnKeyboard(getCursorWindowX(), getCursorWindowY())
                                pointer.touchDown(getCursorWindowX(), getCursorWindowY())
                                // The loop keeps running while the pointer is down, so moving the
                                // cursor with A held sends touch moves, which gives dragging.
                                ensureFrameLoop()
                            }
                        }

                        KeyEvent.ACTION_UP -> {
                            // Released at the current cursor position, which may differ from where
                            // the press began.
                            pointer.touchUp(getCursorWindowX(), getCursorWindowY())
                            maybeReopenKeyboard()
                        }
                    }

                    // Acts on the first release only. Priority: focus navigator cancel, then
                    // numeric keyboard, then text keyboard, otherwise a synthetic system Back.
                    GamepadAction.BACK -> if (event.action == KeyEvent.ACTION_UP &&
                        event.repeatCount == 0
                    ) {
                        if (navigator != null) {
                            // 焦点模式：点击取消目标
                            navigator.clickCancelTarget()
                        } else if (isNumericKeyboardVisible()) hideNumericKeyboard()
                        else if (isKeyboardVisible()) closeKeyboardByUser()
                        else sendBackKey()
                    }

                    // An unmapped KEYCODE_BACK passes through in cursor mode by returning false
                    // but is consumed in focus mode; other unmapped keys fall through and are
                    // consumed below.
                    null -> if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        if (navigator != null) {
                            // 焦点模式消费系统返回键，抬起时点击取消目标
                            if (event.action == KeyEvent.ACTION_UP) {
                                navigator.clickCancelTarget()
                            }
                        } else {
                            return false
                        }
                    }
                }
            }
        }
        // Every gamepad key that reaches this point is consumed, including D-pad keys and unmapped
        // ones.
        return true
    }

    /**
     * 处理摇杆/触摸板运动事件：读取轴值并存储，本帧按 delta 移动。
     *
     * @param event 运动事件
     * @return true 表示已消费该事件
     */
    fun handleGenericMotionEvent(event: MotionEvent): Boolean {
        if (!isActive) return false
        val isStick = event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        if (!isStick) return false
        if (!GamepadDeviceMonitor.isGamepadDevice(event.device)) return false
        // Joystick events other than moves are consumed without changing any state.
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return true
        // Ignored while the system keyboard is visible; held state was already cleared when the
        // cursor was hidden.
        if (isCursorHiddenByIme) return true
        stickX = axisValue(event, MotionEvent.AXIS_X)
        stickY = axisValue(event, MotionEvent.AXIS_Y)
        // Hat axes are read raw, with no deadzone applied.
        hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // Z and RZ are treated as the second stick and drive scrolling, not cursor motion.
        scrollX = axisValue(event, MotionEvent.AXIS_Z)
        scrollY = axisValue(event, MotionEvent.AXIS_RZ)
        dumpMotionEvent(event)
        // Values persist until the next event, so a stick held still keeps the cursor moving each
        // frame without new events.
        ensureFrameLoop()
        return true
    }

    /**
     * 真实触摸事件旁路：按下时取消手柄按压并记录落点是否在键盘区，抬起时尝试重开键盘。
     *
     * @param event 真实触摸事件
     */
    fun onRealTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 真实触摸按下时，收尾手柄未松开的按压
                focusNavigator?.cancelPress()
                if (pointer.isPointerDown) {
                    pointer.touchCancel(getCursorWindowX(), getCursorWindowY())
                }
                // 手柄模式下记录落点是否在键盘区，供抬起时判断是否重开键盘
                if (isActive) touchDownOnKeyboard = isPointOnKeyboard(event.x, event.y)
            }
            // Runs for real releases whether or not the mode is active; maybeReopenKeyboard checks
            // isActive itself.
            MotionEvent.ACTION_UP -> maybeReopenKeyboard()
        }
    }

    // ===== 轴/方向键工具 =====

    /**
     * 读取摇杆轴值，对死区内的值置零。
     *
     * @param event 运动事件
     * @param axis  轴编号
     * @return 死区处理后的轴值 [-1, 1]
     */
    private fun axisValue(event: MotionEvent, axis: Int): Float {
        val value = event.getAxisValue(axis)
        // A missing device or motion range gives flat 0, so the app threshold applies.
        val flat = event.device?.getMotionRange(axis, event.source)?.flat ?: 0f
        // 硬件报告的 flat 低于应用层死区阈值时，使用应用层阈值
        val deadzone = maxOf(flat, MIN_DEADZONE)
        // Values are not rescaled past the deadzone. Example: flat 0.05 gives deadzone 0.15; 0.1
        // becomes 0, while 0.2 stays 0.2, so output jumps from 0 straight to about 0.15.
        return if (abs(value) < deadzone) 0f else value
    }

    // ===== 特殊按键 =====

    /**
     * 向被接管窗口分发系统返回键（Back）。
     */
    private fun sendBackKey() {
        // 若当前 callback 是 GamepadWindowCallback，则使用其包装的原 callback
        val wrapper = window.callback as? GamepadWindowCallback
        // Returns without sending anything when the window has no callback.
        val callback = wrapper?.wrapped ?: window.callback ?: return
        val now = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp and carry repeat count 0, forming a single Back press.
        callback.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        callback.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
    }

    // ===== Choreographer 帧循环 =====

    /**
     * 确保帧循环在运行（已运行则跳过）。
     */
    private fun ensureFrameLoop() {
        // Never starts while inactive; resetting lastFrameNanos makes the first frame compute dt
        // as 0.
        if (frameLoopRunning || !isActive) return
        frameLoopRunning = true
        lastFrameNanos = 0L
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * 停止帧循环。
     */
    private fun stopFrameLoop() {
        // Removes a pending callback so no further frame runs after a hide or deactivate.
        if (!frameLoopRunning) return
        frameLoopRunning = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    /**
     * Choreographer 每帧回调：计算帧间 dt，按摇杆 + 方向键累计移动向量。
     *
     * @param frameTimeNanos 帧时间戳（纳秒）
     */
    private fun onFrame(frameTimeNanos: Long) {
        // Guards against a callback that was already queued when the loop was stopped.
        if (!frameLoopRunning || !isActive) return

        // The first frame only records time. Example: 16.7 ms between frames gives dt 0.0167; a
        // 200 ms stall is capped at 0.05 so the cursor does not leap.
        val dt = if (lastFrameNanos == 0L) 0f
        else ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f).coerceAtMost(MAX_FRAME_DELTA_SEC)
        lastFrameNanos = frameTimeNanos

        val dpadX = if (dpadRight) 1f else 0f
        val dpadXNeg = if (dpadLeft) 1f else 0f
        val dpadY = if (dpadDown) 1f else 0f
        val dpadYNeg = if (dpadUp) 1f else 0f
        // Sources add and then clamp. Example: stick 0.8 plus D-pad right gives 1.8, clamped to 1;
        // left and right held together cancel to 0.
        val totalX = (stickX + hatX + dpadX - dpadXNeg).coerceIn(-1f, 1f)
        val totalY = (stickY + hatY + dpadY - dpadYNeg).coerceIn(-1f, 1f)

        val navigator = focusNavigator
        // With dt 0 nothing moves, but the repost below still keeps the loop alive.
        if (dt > 0f) {
            if (navigator != null) {
                navigator.onFrame(dt, totalX, totalY, scrollX, scrollY)
            } else {
                if (totalX != 0f || totalY != 0f) {
                    // Pixels per second. Example at density 3: 1800 px/s, so full deflection at dt
                    // 0.0167 moves about 30 px per frame.
                    val speed = CURSOR_SPEED_DP_PER_SEC * density
                    moveCursorTo(
                        overlay.cursorX + totalX * speed * dt,
                        overlay.cursorY + totalY * speed * dt
                    )
                    // Keeps an injected press following the cursor.
                    if (pointer.isPointerDown) pointer.touchMove(getCursorWindowX(), getCursorWindowY())
                }
                if (scrollX != 0f || scrollY != 0f) {
                    // Example: scrollY 1 at dt 0.05 gives 0.5 notch, passed as -0.5 vertical.
                    val notches = SCROLL_NOTCHES_PER_SEC * dt
                    // 右摇杆 Y 轴向下为正，需取反转换为向上滚动为正
                    pointer.scroll(getCursorWindowX(), getCursorWindowY(), scrollX * notches, -scrollY * notches)
                }
            }
        }

        // 仍有输入或手指按下则继续循环，空闲则停
        if (totalX != 0f || totalY != 0f || scrollX != 0f || scrollY != 0f || pointer.isPointerDown) {
            // Reposts each frame while any input is held or the pointer is down.
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } else {
            // The callback has already fired, so clearing the flag is enough; the next
            // ensureFrameLoop starts a fresh loop.
            frameLoopRunning = false
        }
    }

    /**
     * 将光标移动到指定坐标，限制在屏幕范围内并同步共享位置。
     *
     * @param x 目标坐标 X（像素）
     * @param y 目标坐标 Y（像素）
     */
    private fun moveCursorTo(x: Float, y: Float) {
        // Falls back to the decor size before the overlay is laid out; if both are 0 the move is
        // dropped.
        val w = overlay.width.takeIf { it > 0 } ?: decorView.width
        val h = overlay.height.takeIf { it > 0 } ?: decorView.height
        if (w == 0 || h == 0) return
        // Clamps to the last pixel. Example: width 1080, x -20 becomes 0 and x 2000 becomes 1079.
        val cx = x.coerceIn(0f, (w - 1).toFloat())
        val cy = y.coerceIn(0f, (h - 1).toFloat())
        overlay.moveTo(cx, cy)
        // Stored in overlay coordinates so the next window can start from the same spot.
        sharedPosition.set(cx, cy)
    }

    // ===== 调试输出 =====

    /**
     * 日志开启时输出按键事件详情。
     *
     * @param event 按键事件
     */
    private fun dumpKeyEvent(event: KeyEvent) {
        // Builds the message only when logging is enabled.
        if (!Logger.logEnable) return
        Logger.d(
            TAG,
            "[GamepadDump] key=" + KeyEvent.keyCodeToString(event.keyCode) +
                " action=" + event.action +
                " repeat=" + event.repeatCount +
                " vendor=0x" + event.device?.vendorId?.toString(16) +
                " product=0x" + event.device?.productId?.toString(16) +
                " device=" + event.device?.name
        )
    }

    /**
     * 日志开启时输出运动事件轴值。
     *
     * @param event 运动事件
     */
    private fun dumpMotionEvent(event: MotionEvent) {
        // Logs raw axis values, before any deadzone.
        if (!Logger.logEnable) return
        Logger.v(
            TAG,
            "[GamepadDump] axis x=" + event.getAxisValue(MotionEvent.AXIS_X) +
                " y=" + event.getAxisValue(MotionEvent.AXIS_Y) +
                " z=" + event.getAxisValue(MotionEvent.AXIS_Z) +
                " rz=" + event.getAxisValue(MotionEvent.AXIS_RZ) +
                " hatX=" + event.getAxisValue(MotionEvent.AXIS_HAT_X) +
                " hatY=" + event.getAxisValue(MotionEvent.AXIS_HAT_Y) +
                " vendor=0x" + event.device?.vendorId?.toString(16) +
                " device=" + event.device?.name
        )
    }

    // ===== 输入法 =====

    /**
     * 输入框获得焦点时（仅自绘输入法模式）：阻止其弹出系统键盘并显示自绘键盘。
     *
     * @param editText 已获焦的输入框
     */
    private fun onEditTextFocused(editText: EditText) {
        // Returns early when custom IME is off, so system-IME mode never changes EditText
        // settings.
        if (!HiveGamepad.useCustomIME) return
        // 临时阻断该输入框自动弹系统键盘，确保不出现双键盘
        editText.showSoftInputOnFocus = false
        suppressedEditTexts.add(WeakReference(editText))
        // 隐藏已弹出的系统键盘，再显示自绘键盘
        hideSystemIme()
        showKeyboard(editText)
    }

    /**
     * [HiveGamepad.useCustomIME] 切换时的补偿：重新激活以重新绑定监听。
     * 激活时会对已获焦的输入框补偿弹出自绘键盘。
     */
    fun onUseCustomIMEChanged() {
        // Rebuilding swaps the focus and layout listeners for the new IME mode and re-checks an
        // already focused EditText.
        if (!isActive) return
        deactivate()
        activate()
    }

    /**
     * 判断给定 View 是否属于此控制器控制的窗口。
     *
     * @param view 待判断的 View
     * @return true 表示该 View 属于此窗口
     */
    fun ownsView(view: View): Boolean {
        // Compares against the decor view, so only views in this window's hierarchy match.
        return view.rootView == decorView
    }

    /**
     * 判断给定 Window 是否与此控制器控制的窗口相同。
     *
     * @param target 待判断的 Window
     * @return true 表示是同一窗口
     */
    fun ownsWindow(target: Window): Boolean {
        // Identity of the Window object, not its contents.
        return window == target
    }

    /**
     * 判断自绘输入法键盘面板是否可见。
     *
     * @return 键盘是否可见
     */
    fun isKeyboardVisible(): Boolean = keyboard?.let { it.parent != null && it.visibility == View.VISIBLE } ?: false

    /**
     * 显示自绘输入法键盘，绑定输入目标并隐藏系统输入法。
     *
     * @param target 输入目标视图（EditText / WebView）
     */
    fun showKeyboard(target: View) {
        // Ignored when inactive or when custom IME is off.
        if (!isActive || !HiveGamepad.useCustomIME) return
        // decorView 尚未完成布局时延后再挂载
        if (decorView.height == 0) {
            // Retries once per posted pass until the decor view has a height, so the height cap
            // below uses real dimensions.
            decorView.post { if (isActive) showKeyboard(target) }
            return
        }
        // Weak, so the keyboard never keeps the target view alive.
        inputTarget = WeakReference(target)
        // Only one panel is shown at a time.
        hideNumericKeyboard()
        // Created lazily and reused across shows.
        val kb = keyboard ?: GamepadKeyboardView(decorView.context, keyboardListener).also { keyboard = it }
        if (kb.parent == null) {
            val desiredH = (KEYBOARD_MAX_HEIGHT_DP * density).toInt()
            // Height is fixed when the panel is first attached. Example at density 2.75: desired
            // 770 px; a 2400 px decor caps at 1080, giving 770, while a 1080 px decor caps at 486.
            val height = minOf(desiredH, (decorView.height * KEYBOARD_MAX_HEIGHT_RATIO).toInt())
            decorView.addView(kb, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        }
        kb.visibility = View.VISIBLE
        // Keeps the cursor drawn above the keyboard panel so keys can be aimed at.
        overlay.bringToFront() // 保证光标浮层在键盘之上
        hideSystemIme()
        // 下一帧再次隐藏系统输入法
        decorView.post {
            if (!isActive) return@post
            hideSystemIme()
        }
    }

    /**
     * 隐藏自绘输入法键盘。
     */
    fun hideKeyboard() {
        // The panel stays attached but GONE, so the next show only toggles visibility.
        keyboard?.visibility = View.GONE
        inputTarget = null
    }

    /**
     * 用户通过键盘关闭按钮关闭键盘：同时让网页输入框失焦
     */
    private fun closeKeyboardByUser() {
        // 用户主动收键盘：让网页输入框失焦
        val target = inputTarget?.get()
        if (target is WebView) {
            // Blurs the focused element in the page, so it does not immediately bring the keyboard
            // back.
            target.evaluateJavascript("document.activeElement && document.activeElement.blur();", null)
        }
        hideKeyboard()
    }

    /**
     * 点击收尾后若键盘未显示且仍有获焦输入框，则重新弹出键盘。
     * 按下点落在键盘区时不处理；延后一帧判定，收尾点击切走焦点时不重弹。
     */
    private fun maybeReopenKeyboard() {
        // Skipped when the press landed on a keyboard, such as a key tap, or when a keyboard is
        // already visible.
        if (!isActive || touchDownOnKeyboard || isKeyboardVisible()) return
        // Posted so focus changes caused by the tap settle first; if focus moved off an EditText
        // the keyboard stays closed.
        decorView.post {
            if (!isActive || isKeyboardVisible()) return@post
            val focus = decorView.findFocus() as? EditText ?: return@post
            onEditTextFocused(focus)
        }
    }

    /** 按下点是否落在键盘区（A 键 DOWN 或真实触摸 DOWN），供 UP 收尾时判断是否重开键盘 */
    private var touchDownOnKeyboard = false

    /**
     * 判断坐标是否落在可见的自绘键盘或数字键盘区域内。
     *
     * @return true 表示点落在键盘区
     */
    private fun isPointOnKeyboard(x: Float, y: Float): Boolean {
        // A hidden panel is passed as null and never matches.
        val onKb = isPointOnBoard(if (isKeyboardVisible()) keyboard else null, x, y)
        val onNum = isPointOnBoard(if (isNumericKeyboardVisible()) numericKeyboard else null, x, y)
        return onKb || onNum
    }

    // 点 (x,y) 是否落在 board 的矩形区域内（未显示时恒 false）
    private fun isPointOnBoard(board: View?, x: Float, y: Float): Boolean {
        if (board == null) return false
        // Edges are inclusive; bounds are the panel's position within the decor view.
        return x >= board.left && x <= board.right && y >= board.top && y <= board.bottom
    }

    /**
     * 完全移除键盘面板并恢复输入框的系统键盘行为。
     */
    private fun removeKeyboard() {
        // Clears the input target before the panel is detached and dropped.
        hideKeyboard()
        (keyboard?.parent as? ViewGroup)?.removeView(keyboard)
        keyboard = null
        // 恢复输入框的系统键盘行为
        suppressedEditTexts.forEach { it.get()?.showSoftInputOnFocus = true }
        suppressedEditTexts.clear()
    }

    /**
     * 隐藏被接管窗口中获焦 EditText 触发的系统输入法。
     */
    private fun hideSystemIme() {
        // 仅隐藏被接管窗口的系统输入法
        val imm = decorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses the decor view's window token, so only this window's system keyboard is hidden.
        imm?.hideSoftInputFromWindow(decorView.windowToken, 0)
    }

    // ===== 数字键盘 =====

    /**
     * 判断数字键盘面板是否可见。
     *
     * @return 数字键盘是否可见
     */
    fun isNumericKeyboardVisible(): Boolean = numericKeyboard?.let { it.parent != null && it.visibility == View.VISIBLE } ?: false

    /**
     * 显示数字键盘。先关闭文本键盘，设置输入回调。
     *
     * @param listener 数字输入事件监听器
     * @return true 表示成功显示
     */
    fun showNumericKeyboard(listener: GamepadNumericInputListener): Boolean {
        // Returns false so the caller knows no panel was shown.
        if (!isActive || !HiveGamepad.useCustomIME) return false
        hideKeyboard() // 独占：同时只显示一种键盘
        val kb = numericKeyboard ?: GamepadNumericKeyboardView(decorView.context).also { numericKeyboard = it }
        kb.listener = listener
        if (kb.parent == null) {
            val desiredH = (NUMERIC_KEYBOARD_MAX_HEIGHT_DP * density).toInt()
            // Unlike showKeyboard, an unlaid-out decor does not defer; the desired height is used
            // uncapped.
            val height = if (decorView.height > 0) minOf(desiredH, (decorView.height * KEYBOARD_MAX_HEIGHT_RATIO).toInt()) else desiredH
            decorView.addView(kb, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        }
        kb.visibility = View.VISIBLE
        overlay.bringToFront()
        hideSystemIme()
        return true
    }

    /**
     * 隐藏数字键盘并通知监听器关闭事件。
     */
    fun hideNumericKeyboard() {
        val kb = numericKeyboard ?: return
        // onClosed fires only if the panel was visible; the listener is cleared either way, so
        // every show must supply a new one.
        if (kb.visibility == View.VISIBLE) {
            kb.visibility = View.GONE
            kb.listener?.onClosed()
        }
        kb.listener = null
    }

    /**
     * 完全移除数字键盘面板。
     */
    private fun removeNumericKeyboard() {
        // Notifies the listener before the panel is detached.
        hideNumericKeyboard()
        (numericKeyboard?.parent as? ViewGroup)?.removeView(numericKeyboard)
        numericKeyboard = null
    }

    /** 内部伴生常量与对象 */
    companion object {
        private const val TAG = "HiveGamepad"
        /**
         * Cursor speed at full deflection, scaled by density in onFrame.
         */
        private const val CURSOR_SPEED_DP_PER_SEC = 600f

        /**
         * Scroll rate at full deflection of the second stick.
         */
        private const val SCROLL_NOTCHES_PER_SEC = 10f
        /**
         * Largest frame step used for motion, limiting jumps after a stall.
         */
        private const val MAX_FRAME_DELTA_SEC = 0.05f
        private const val MIN_DEADZONE = 0.15f // 手柄轴值死区阈值（设备 flat 更小时使用）
        private const val IME_MIN_VISIBLE_HEIGHT_DP = 100f // API<30 回退判定：系统 IME 可见的底部 inset 差高度阈值（dp）
        private const val KEYBOARD_MAX_HEIGHT_RATIO = 0.45f // 文本/数字自绘键盘最高可占窗口高度的比例
        private const val KEYBOARD_MAX_HEIGHT_DP = 280f // 文本自绘键盘的目标高度（dp），按窗口比例上限钳断
        private const val NUMERIC_KEYBOARD_MAX_HEIGHT_DP = 240f // 数字自绘键盘的目标高度（dp）
        /**
         * One point for every controller in the process; -1 marks a position never set.
         */
        private val sharedPosition = PointF(-1f, -1f)
    }
}
