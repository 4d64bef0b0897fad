/*
 * Stand-in for the game's native (C++) library. libnativegame.so, built from
 * stubs/native/nativegame.c, implements the SDK's native callbacks; each hands its arguments here,
 * and they are printed and recorded.
 */
package nativegame;

import java.io.File;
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

    static void received(String call) {
        System.out.println("native callback: " + call);
        calls.add(call);
    }
}
