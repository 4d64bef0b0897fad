/*
 * Reads the calls file one line at a time and passes each line to perform, which switches on the
 * line's first word. The call and new commands reach app code through reflection: choose picks the
 * first overload whose parameters convert accepts, and convert turns JSON values, @ tokens and $
 * names into Java arguments. Results kept with "as" go into named, and later lines read them back
 * as $name. The @ tokens and the grant command read activity, which run sets before it reads any
 * line.
 */
package com.galvivo.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.daldavel.module.C2SModule;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.core.Configuration;
import com.galvivo.core.gamepad.HiveGamepad;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import nativegame.NativeGame;
import server.PlatformServer;

/**
 * The start: plays the game's part. It opens the game's Activity, lets the manifest's initializers
 * run, attaches HiveGamepad to the game window and carries out the calls file named by -Dcalls,
 * printing everything that comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    /**
     * Objects kept by the "as" of a call or new line, found again through "$name" as a receiver or
     * an argument; reusing a name replaces the earlier object.
     */
    private final Map<String, Object> named = new HashMap<>();
    private Activity activity;

    @Test
    public void run() throws Exception {
        NativeGame.load();
        Configuration.INSTANCE.setPlatformServerUrl(PlatformServer.start());
        C2SModule.delegate = (api, arg, error) -> System.out.println("  C2S delegate " + api + ": " + arg + " " + error);
        // The manifest's initializers run before the game Activity is built, in the same order as
        // at a real process start.
        ActivityHost.startApp();
        // Connected before the Activity opens, so the Activity's first frames already follow the
        // paused 16 ms frame clock that connect sets up.
        GamepadInput.connect(RuntimeEnvironment.getApplication(), 0);
        activity = ActivityHost.open(GameActivity.class);
        HiveGamepad.INSTANCE.attach(activity.getWindow());
        GamepadInput.idle(100);
        String file = System.getProperty("calls");
        System.out.println("start: game Activity open, gamepad attached, native library loaded, platform server stand-in at "
                + Configuration.INSTANCE.getPlatformServerUrl() + "; calls from " + file);
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so the calls file can carry
            // notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                perform(line);
            } catch (InvocationTargetException e) {
                System.out.println("  threw: " + e.getCause());
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            // Activities that the line started or finished open or close here, before the next
            // line runs.
            ActivityHost.idle(16);
        }
    }

    private void perform(String line) throws Exception {
        // Splits off only the first word. For example, "call a.B.c 1 2" gives the command "call"
        // and rest "a.B.c 1 2".
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "call": {
                String as = null;
                // A trailing " as name" is cut off first. For example, "$pad.getName as n" leaves
                // rest "$pad.getName" and keeps the result as n.
                java.util.regex.Matcher alias = java.util.regex.Pattern.compile("\\s+as\\s+(\\w+)$").matcher(rest);
                if (alias.find()) {
                    as = alias.group(1);
                    rest = rest.substring(0, alias.start());
                }
                String[] target = rest.split("\\s+", 2);
                // The owner is everything before the last dot, so "com.x.Api.login" calls login on
                // class com.x.Api, and "$pad.getName" calls it on the named object pad.
                int dot = target[0].lastIndexOf('.');
                String owner = target[0].substring(0, dot);
                Object receiver = owner.startsWith("$") ? named.get(owner.substring(1)) : null;
                // A "$" owner that is not in named, or holds null, falls through to Class.forName
                // and fails there.
                Class<?> type = receiver != null ? receiver.getClass() : Class.forName(owner);
                List<Object> args = parseArgs(target.length > 1 ? target[1] : "");
                // Native code may call private methods too.
                List<Executable> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
                // Public methods that the class declares itself appear twice in the list; choose
                // stops at the first match, so the duplicate does no harm.
                methods.addAll(Arrays.asList(type.getDeclaredMethods()));
                // Called on a class, its static methods come first.
                if (receiver == null) methods.sort(java.util.Comparator.comparing(m -> !Modifier.isStatic(m.getModifiers())));
                Object[] found = choose(methods.toArray(new Executable[0]), target[0].substring(dot + 1), args);
                Method m = (Method) found[0];
                // An instance method called on a class name runs on that class's public static
                // INSTANCE field, the single instance that a Kotlin object declaration has.
                if (receiver == null && !Modifier.isStatic(m.getModifiers())) receiver = type.getField("INSTANCE").get(null);
                m.setAccessible(true);
                Object result = m.invoke(receiver, (Object[]) found[1]);
                // A void method is shown as (void) so that it can't be mistaken for a method that
                // returned null.
                System.out.println("  return: " + (m.getReturnType() == void.class ? "(void)" : show(result)));
                if (as != null) {
                    named.put(as, result);
                    System.out.println("  as: $" + as);
                }
                break;
            }
            case "new": {
                // The "as name" part is required: without it parts[1] doesn't exist and the line
                // is reported as failed. For example, "new a.B 1 as b" builds a.B with argument 1
                // and keeps it as b.
                String[] parts = rest.split("\\s+as\\s+");
                String[] target = parts[0].trim().split("\\s+", 2);
                List<Object> args = parseArgs(target.length > 1 ? target[1] : "");
                // A null name makes choose match constructors by argument count alone.
                Object[] found = choose(Class.forName(target[0]).getConstructors(), null, args);
                Object made = ((java.lang.reflect.Constructor<?>) found[0]).newInstance((Object[]) found[1]);
                named.put(parts[1].trim(), made);
                System.out.println("  new: $" + parts[1].trim() + " = " + made.getClass().getName());
                break;
            }
            case "set": {
                // <Class>.<static field>[.<field>...] <json>: the last field takes the value.
                String[] t = rest.trim().split("\\s+", 2);
                String[] parts = t[0].split("\\.");
                int cut = parts.length - 1;
                Class<?> owner = null;
                // Tries the longest dotted prefix that leaves at least one field, then shorter
                // ones. For com.x.Cfg.INSTANCE.url it tries com.x.Cfg.INSTANCE first, then
                // com.x.Cfg; the class name keeps at least two parts.
                while (owner == null && --cut > 0) {
                    try {
                        owner = Class.forName(String.join(".", Arrays.copyOfRange(parts, 0, cut + 1)));
                    } catch (ClassNotFoundException e) {
                        // a shorter name is the class
                    }
                }
                Object target = null;
                java.lang.reflect.Field field = owner.getField(parts[cut + 1]);
                // The first field is static, so it is read with a null target. Each following
                // field is read from the object the previous field holds; for Cfg.INSTANCE.url,
                // url is looked up on the INSTANCE object.
                for (int i = cut + 2; i < parts.length; i++) {
                    target = field.get(target);
                    field = target.getClass().getField(parts[i]);
                }
                // Only the first JSON value after the path is used, converted to the field's
                // declared type.
                field.set(target, convert(parseArgs(t[1]).get(0), field.getType()));
                System.out.println("  set: " + t[0] + " = " + show(field.get(target)));
                break;
            }
            case "grant":
                // The player will allow these when Android asks.
                org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(rest.trim().split("\\s+"));
                System.out.println("  grant: " + rest.trim());
                break;
            case "key":
                // keyCodeFromString takes a name such as KEYCODE_BUTTON_A.
                GamepadInput.key(ActivityHost.topRoot(), KeyEvent.keyCodeFromString(rest.trim()));
                System.out.println("  key: " + rest.trim() + " pressed and released");
                break;
            case "stick": {
                String[] v = rest.trim().split("\\s+");
                // For example, "stick 1 0 500" holds the stick fully right for 500 ms, then
                // centres it.
                GamepadInput.stick(ActivityHost.topRoot(), Float.parseFloat(v[0]), Float.parseFloat(v[1]), Long.parseLong(v[2]));
                System.out.println("  stick: held at " + v[0] + "," + v[1] + " for " + v[2] + " ms");
                break;
            }
            case "wait":
                // Real time too, for the SDK's network threads.
                for (long t = 0; t < Long.parseLong(rest.trim()); t += 16) {
                    Thread.sleep(16);
                    ActivityHost.idle(16);
                }
                System.out.println("  wait: " + rest.trim() + " ms");
                break;
            case "click": {
                // A text in quotes is a JSON string, so it can hold a line feed.
                String text = rest.trim().startsWith("\"") ? (String) new JSONTokener(rest.trim()).nextValue() : rest.trim();
                System.out.println(ActivityHost.tap(text) ? "  click: tapped " + rest.trim() : "  click: no visible view shows " + rest.trim());
                break;
            }
            case "screen": {
                View root = ActivityHost.topRoot();
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                System.out.println("  screen " + rest.trim() + ": " + texts);
                // Draws the laid-out root at its own size; the class's native graphics mode gives
                // real pixels. The text is also used as the PNG's file name, in the -Dout folder
                // or target.
                Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bmp));
                String png = System.getProperty("out", "target") + "/" + rest.trim() + ".png";
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screen " + rest.trim() + ": saved " + png);
                break;
            }
            default:
                // Unknown words are printed rather than thrown, so the run goes on.
                System.out.println("  unknown command: " + w[0]);
        }
    }

    private List<Object> parseArgs(String text) throws Exception {
        // Arguments are JSON values separated by whitespace. For example, 1 "a" {"k":2} gives
        // three arguments; bare words such as @activity or $pad come back as strings for convert
        // to resolve.
        JSONTokener tokener = new JSONTokener(text);
        List<Object> args = new ArrayList<>();
        while (tokener.more()) {
            args.add(tokener.nextValue());
        }
        return args;
    }

    /** The first overload of that name and arity whose parameters take the arguments: {member, args}. */
    private Object[] choose(Executable[] members, String name, List<Object> args) {
        for (Executable m : members) {
            // A null name matches any member with the right number of parameters.
            if ((name != null && !m.getName().equals(name)) || m.getParameterCount() != args.size()) continue;
            try {
                Object[] converted = new Object[args.size()];
                for (int i = 0; i < converted.length; i++) {
                    // Every argument must convert, or the whole overload is skipped. Given f(int)
                    // and f(String) with the argument "x", the int conversion throws and f(String)
                    // is chosen.
                    converted[i] = convert(args.get(i), m.getParameterTypes()[i]);
                }
                return new Object[] {m, converted};
            } catch (IllegalArgumentException e) {
                // the next overload may take them
            }
        }
        throw new IllegalArgumentException("no " + name + " takes " + args);
    }

    private Object convert(Object v, Class<?> type) throws IllegalArgumentException {
        if (v instanceof String) {
            String s = (String) v;
            // The @ tokens and $ names are resolved first, so they can stand for any parameter.
            // @surface builds a new GL view on each use, and a $ name not in named stays a plain
            // string.
            if (s.equals("@activity")) v = activity;
            else if (s.equals("@window")) v = activity.getWindow();
            else if (s.equals("@context")) v = activity.getApplicationContext();
            else if (s.equals("@surface")) v = new SurfaceViewWrapper(new GameGLView(activity));
            else if (s.equals("@listener")) return listener(type);
            else if (s.startsWith("$") && named.containsKey(s.substring(1))) v = named.get(s.substring(1));
        }
        // JSON null becomes Java null, which no primitive parameter can take.
        if (v == null || v == JSONObject.NULL) {
            if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
            return null;
        }
        // A boolean parameter takes only a JSON true or false; a string "true" falls through to
        // the throw at the end.
        if (type == boolean.class || type == Boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (v instanceof Number && (type.isPrimitive() || Number.class.isAssignableFrom(type))) {
            Number n = (Number) v;
            // Narrows by truncation, so 3.7 becomes 3 for an int. short, char and Number
            // subclasses not listed here end at the throw.
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        } else if (type == String.class) {
            // Any value becomes text: 42 becomes "42", and a JSON object becomes its JSON text.
            return v.toString();
        } else if (type == Class.class && v instanceof String) {
            try {
                return Class.forName((String) v);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (type.isEnum() && v instanceof String) {
            // The match is on the exact constant name; no match ends at the throw.
            for (Object c : type.getEnumConstants()) if (((Enum<?>) c).name().equals(v)) return c;
        } else if (type.isArray() && v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Object out = Array.newInstance(type.getComponentType(), a.length());
            // Each element is converted against the component type, so [1,2] becomes int[]{1,2}
            // and nested arrays recurse.
            for (int i = 0; i < a.length(); i++) Array.set(out, i, convert(a.opt(i), type.getComponentType()));
            return out;
        } else if (type.isAssignableFrom(List.class) && v instanceof JSONArray) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) out.add(((JSONArray) v).opt(i));
            return out;
        } else if (type.isInstance(v)) {
            return v;
        } else if (v instanceof JSONObject) {
            // A type read from JSON, such as C2SModuleArgument.
            try {
                // For example, C2SModuleArgument has a JSONObject constructor, so a {...} argument
                // becomes an argument map.
                return type.getConstructor(JSONObject.class).newInstance(v);
            } catch (ReflectiveOperationException e) {
                // no such constructor
            }
        }
        throw new IllegalArgumentException(v + " is no " + type.getName());
    }

    /** An object of the interface that prints each call it gets. */
    private Object listener(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                // equals compares by identity, hashCode is the identity hash, and toString is the
                // interface name, so the proxy works as a map key.
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            List<String> shown = new ArrayList<>();
            if (a != null) for (Object o : a) shown.add(show(o));
            System.out.println("  listener " + type.getSimpleName() + "." + m.getName() + "(" + String.join(", ", shown) + ")");
            Class<?> r = m.getReturnType();
            // A boolean method gets false. A method returning Object, such as a Kotlin lambda's
            // invoke, gets kotlin.Unit; any other reference type gets null.
            if (r == boolean.class) return false;
            if (r.isPrimitive() && r != void.class) return 0;
            return r == Object.class ? kotlin.Unit.INSTANCE : null;
        });
    }

    static String show(Object o) {
        if (o == null) return "null";
        // Arrays, primitive ones included, are read through Array.get and shown element by
        // element. For example, int[][]{{1},{2}} shows as [[1], [2]].
        if (o.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) items.add(show(Array.get(o, i)));
            return items.toString();
        }
        try {
            // A record without its own text is shown by its fields.
            if (o.getClass().getMethod("toString").getDeclaringClass() == Object.class) return NativeGame.describe(o);
        } catch (NoSuchMethodException e) {
            // every object has toString
        }
        return o.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Walks the tree parent first, children in order, skipping hidden subtrees and empty
        // texts; the list follows on-screen tree order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
