package com.galvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.util.ReflectionHelpers;

/** A gamepad plugged into the Robolectric device, and the events it sends to a window. */
public final class GamepadInput {
    public static final int DEVICE_ID = 7;
    private static InputDevice pad;

    private GamepadInput() {}

    /** Connects a gamepad of the given USB vendor (0 for none in particular). */
    public static InputDevice connect(Context context, int vendorId) {
        // Frames come every 16 ms of the looper's clock, as on a device, not at once.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        pad = ShadowInputDevice.makeInputDeviceNamed("Gamepad");
        ReflectionHelpers.setField(pad, "mId", DEVICE_ID);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        ReflectionHelpers.setField(pad, "mVendorId", vendorId);
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(pad);
        return pad;
    }

    /** A press and release of keyCode, sent to the window that shows root. */
    public static void key(View root, int keyCode) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            root.dispatchKeyEvent(fromPad(new KeyEvent(now, now, action, keyCode, 0, 0, DEVICE_ID, 0, 0, InputDevice.SOURCE_GAMEPAD)));
            idle(16);
        }
    }

    /** Holds the left stick at (x, y) for ms, then lets it go. */
    public static void stick(View root, float x, float y, long ms) {
        root.dispatchGenericMotionEvent(stickEvent(x, y));
        idle(ms);
        root.dispatchGenericMotionEvent(stickEvent(0, 0));
        idle(50);
    }

    private static MotionEvent stickEvent(float x, float y) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        return fromPad(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {props},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, DEVICE_ID, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Robolectric's events find their device through their shadow. */
    public static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(pad);
        return event;
    }

    /** Runs the main looper for ms of its clock, a frame at a time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
