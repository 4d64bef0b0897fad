/*
 * Stand-in for the game's native (C++) library. libnativegame.so, built from
 * stubs/native/nativegame.c, implements the SDK's native callbacks; each hands its arguments here,
 * and they are printed and recorded.
 */
package nativegame;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class NativeGame {
    public static final List<String> calls = new ArrayList<>();
    private static boolean loaded;

    private NativeGame() {}

    /** Loads the library as the game does at start; a copy, since one file binds to one class loader. */
    public static synchronized void load() throws Exception {
        if (loaded) return;
        File copy = File.createTempFile("nativegame", ".so");
        copy.deleteOnExit();
        Files.copy(new File("target/native/libnativegame.so").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.getAbsolutePath());
        loaded = true;
    }

    /** A value as the game's log shows it: arrays item by item, other objects by their fields. */
    public static String describe(Object value) {
        if (value == null) return "null";
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(describe(Array.get(value, i)));
            return items.toString();
        }
        if (value instanceof String || value instanceof Number || value.getClass().getName().startsWith("java.")) return value.toString();
        List<String> fields = new ArrayList<>();
        for (Field field : value.getClass().getDeclaredFields()) {
            if (field.isSynthetic()) continue;
            field.setAccessible(true);
            try {
                fields.add(field.getName() + "=" + field.get(value));
            } catch (IllegalAccessException e) {
                fields.add(field.getName() + "=?");
            }
        }
        return "{" + String.join(", ", fields) + "}";
    }

    static void received(String call) {
        System.out.println("native callback: " + call);
        calls.add(call);
    }
}
