/*
 * Keeps v1 settings in memory and saves them to a properties file in the app's files directory.
 * loadProperties or writeProperties(Context) must run first, because the Context-free
 * writeProperties does nothing until one of them has set the file. setValue changes only memory
 * until a write.
 */
package com.galvivo.v1.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** The v1 SDK's settings that outlive the app: a properties file in the app's files. */
public class Property {
    private static final String FILE_NAME = "hive_v1.properties";
    private static final Property instance = new Property();
    private final Properties properties = new Properties();
    private File file;
    private boolean loaded;

    public static Property getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void loadProperties(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loaded = true;
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setValue(String key, String value) {
        // Properties rejects a null key or value with a NullPointerException.
        properties.setProperty(key, value);
    }

    public synchronized void writeProperties(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        writeProperties();
    }

    public synchronized void writeProperties() {
        if (file == null) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each write replaces the whole file with the current in-memory set.
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
