package com.galvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part under Robolectric, which only records started Activities: it opens each Activity
 * started since the last call and destroys each one that has finished.
 */
public final class ActivityHost {
    private static final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    private ActivityHost() {}

    /** Android starts the app: the manifest's initializers run, as in a new process. */
    public static void startApp() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.galvivo.androidx-startup");
    }

    public static <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup().visible();
        open.add(controller);
        return controller.get();
    }

    private static final java.util.Set<ShadowActivity.PermissionsRequest> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @SuppressWarnings("unchecked")
    public static void settle() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) {
                // Another app's screen, such as the system's share sheet: shown as the intent it was given.
                Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  started outside the app: " + (target != null ? target : started).toUri(0));
                continue;
            }
            ActivityInfo info;
            try {
                info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(started.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new ClassNotFoundException(started.getComponent().getClassName(), e);
            }
            // An activity-alias opens its target.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            open.add(Robolectric.buildActivity(type, started).setup().visible());
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
            // Android's permission dialog, answered as the player chose beforehand (granted or not).
            ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
            if (asked != null && answered.add(asked)) {
                int[] grants = new int[asked.requestedPermissions.length];
                for (int i = 0; i < grants.length; i++) grants[i] = controller.get().checkSelfPermission(asked.requestedPermissions[i]);
                controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
            }
            if (controller.get().isFinishing()) {
                boolean top = controller == open.get(open.size() - 1);
                controller.pause().stop().destroy();
                open.remove(controller);
                // The Activity below comes back to the front, as on Android.
                if (top && !open.isEmpty() && !open.get(open.size() - 1).get().isFinishing()) open.get(open.size() - 1).resume();
            }
        }
    }

    /** The root view of the topmost window that is shown. */
    public static View topRoot() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isShown()) return views.get(i);
        }
        throw new IllegalStateException("no window is shown");
    }

    /** The last visible view under view that shows text. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps, as a finger does, the visible view of the top window that shows text. */
    public static boolean tap(String text) throws ClassNotFoundException {
        View view = find(topRoot(), text);
        if (view == null) return false;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        GamepadInput.idle(16);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_UP, x, y, 0));
        idle(16);
        return true;
    }

    /** Runs the main looper for ms, then lets started and finished Activities come and go. */
    public static void idle(long ms) throws ClassNotFoundException {
        GamepadInput.idle(ms);
        settle();
        GamepadInput.idle(16);
    }
}
