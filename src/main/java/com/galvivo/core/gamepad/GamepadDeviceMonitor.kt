package com.galvivo.core.gamepad

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import com.galvivo.core.Logger

/**
Observes physical game controller connection changes.
 */
object GamepadDeviceMonitor {

  private const val TAG = "GamepadDeviceMonitor"
  interface Listener {
    /**
    Called when physical game controller connection state changes.

    @param isConnected Whether at least one physical game controller is connected.
     */
    fun onGamepadConnectionChanged(isConnected: Boolean)
  }

  /**
   * Device callbacks arrive on the main looper through mainHandler, where this shared state is
   * read and updated.
   */
  private val listeners = mutableSetOf<Listener>()
  private val mainHandler = Handler(Looper.getMainLooper())
  private var inputManager: InputManager? = null
  private var lastConnected = false
  private val deviceListener = object : InputManager.InputDeviceListener {
    /**
    Recomputes gamepad connectivity after the Android input stack registers a device.

    @param deviceId Input device id added by the Android input stack.
     */
    override fun onInputDeviceAdded(deviceId: Int) = notifyIfChanged()

    /**
    Recomputes gamepad connectivity after the Android input stack removes a device.

    @param deviceId Input device id removed from the Android input stack.
     */
    override fun onInputDeviceRemoved(deviceId: Int) = notifyIfChanged()

    /**
    Recomputes gamepad connectivity after the Android input stack changes a device.

    @param deviceId Input device id changed by the Android input stack.
     */
    override fun onInputDeviceChanged(deviceId: Int) = notifyIfChanged()
  }

  /**
   * Virtual devices never count. Full-mask comparison is needed because SOURCE_GAMEPAD shares its
   * button class bit with SOURCE_KEYBOARD, so a nonzero test would accept keyboards.
   */
  fun isGamepadDevice(device: InputDevice?): Boolean {
    if (device == null) {
      return false
    }
    if (device.isVirtual) {
      return false
    }

    val sources = device.sources
    return (sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
      (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
  }

  /**
  Returns whether at least one physical input device can provide game controller events.

  @return Whether at least one physical game controller is connected.
   */
  fun isGamepadConnected(): Boolean {
    // Every call re-scans all current devices and returns on the first match.
    for (deviceId in InputDevice.getDeviceIds()) {
      if (isGamepadDevice(InputDevice.getDevice(deviceId))) {
        return true
      }
    }
    return false
  }

  /**
  Adds a gamepad connection listener and starts Android input device observation for the first listener.

  @param context Context used to resolve the system input service.
  @param listener Listener that receives gamepad connection changes on the main thread.
   */
  fun addListener(context: Context, listener: Listener) {
    // add returns false for a listener already present, so a duplicate never restarts observation.
    // Observation starts only on the change to one listener.
    if (listeners.add(listener) && listeners.size == 1) {
      start(context)
    }
  }

  /**
  Removes a gamepad connection listener and stops Android input device observation when no listeners remain.

  @param listener Listener that should stop receiving gamepad connection changes.
   */
  fun removeListener(listener: Listener) {
    // Only removing the last present listener stops observation. An unknown listener changes
    // nothing.
    if (listeners.remove(listener) && listeners.isEmpty()) {
      stop()
    }
  }

  /**
  Registers the Android input device listener on the main thread.

  @param context Context used to resolve the system input service.
   */
  private fun start(context: Context) {
    // This prevents registering deviceListener twice.
    if (inputManager != null) {
      return
    }

    inputManager = context.applicationContext.getSystemService(Context.INPUT_SERVICE) as? InputManager
    // The baseline is taken before registering, so callbacks report only real changes from the
    // state at start.
    lastConnected = isGamepadConnected()
    inputManager?.registerInputDeviceListener(deviceListener, mainHandler)
    Logger.d(TAG, "[GamepadDeviceMonitor] start. connected: $lastConnected")
  }

  /**
  Unregisters the Android input device listener.
   */
  private fun stop() {
    inputManager?.unregisterInputDeviceListener(deviceListener)
    // Clearing the field lets the next start resolve the service and register again.
    inputManager = null
    Logger.d(TAG, "[GamepadDeviceMonitor] stop")
  }

  /**
  Notifies listeners only when the computed gamepad connection state changes.
   */
  private fun notifyIfChanged() {
    val connected = isGamepadConnected()
    // Events that leave connectivity the same, such as a second controller arriving, produce no
    // callback.
    if (connected == lastConnected) {
      return
    }

    lastConnected = connected
    Logger.d(TAG, "[GamepadDeviceMonitor] connection changed: $connected")
    // A copy is iterated so a listener may add or remove listeners during its callback.
    listeners.toList().forEach { listener ->
      listener.onGamepadConnectionChanged(connected)
    }
  }
}
