/*
 * Holds one process-wide Properties map, loaded from and saved to network_timeout.properties in
 * the app's files directory. setContext must run first: until then file() is null, so load and
 * store silently do nothing while get and set work only in memory. Changes stay in memory until
 * storeProperties writes the whole map back.
 */
package com.daldavel.module.manager;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** The time-outs that requests learned, kept in a properties file of the app. */
public class NetworkTimeoutProperties {
    private static final Properties properties = new Properties();
    /**
     * The application context, so the static field holds no Activity.
     */
    private static Context context;

    public static void setContext(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static void loadProperties() {
        File file = file();
        // A missing file leaves the map unchanged. Properties.load merges into existing entries
        // and overwrites keys it reads again.
        if (file == null || !file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public static void storeProperties() {
        File file = file();
        if (file == null) return;
        // Opening the stream truncates the file, so every key currently in memory is rewritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File file() {
        return context == null ? null : new File(context.getFilesDir(), "network_timeout.properties");
    }
}
