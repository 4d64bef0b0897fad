/*
 * Keeps push settings in one Properties table backed by a PushConfig.properties file in the app's
 * files directory. Construction creates the file if needed, loadProperty reads it into the table,
 * and storeProperty writes the table back over it. The table, file and context are static, so all
 * instances share them and each construction replaces them.
 */
package com.daldavel.module.push;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * PROPERTIES 인스턴스 클래스
 */
public class PropertyUtil {
	private static final String PROPERTY_FILE = "/PushConfig.properties";
	private static PropertyUtil m_propertyUtil;
	private static Properties m_pros;
	private static Context context;
	private static File m_profile;
	
	/**
	 * Reassigns the shared static table to a new empty one, dropping any values loaded earlier.
	 */
	public PropertyUtil(Context context) {
		PropertyUtil.context = context;
		m_profile = new File(PropertyUtil.context.getApplicationContext().getFilesDir().getPath() + PROPERTY_FILE);	
		m_pros = new Properties();
		
		try {
			if (!m_profile.getParentFile().exists()) {
				m_profile.getParentFile().mkdir();
			}
			if (!m_profile.exists()) {
				m_profile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static PropertyUtil getInstance(Context context) {
		if (m_propertyUtil == null) {
			// Uses the application context so the singleton does not hold onto an activity.
			m_propertyUtil = new PropertyUtil(context.getApplicationContext());
		}
		return m_propertyUtil;
	}
	
	public synchronized static void loadProperty() {
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(m_profile);
			// Properties.load adds to or replaces entries in the table but never removes keys
			// absent from the file.
			m_pros.load(fIn);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fIn != null) {
					fIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}
	
	public static String getProperty(String key) {
		// Returns null for a missing key; an instance must have been constructed first, or m_pros
		// is null.
		return m_pros.getProperty(key);
	}
	
	public void clearProperty() {
		// Affects only memory until storeProperty writes the file.
		m_pros.clear();
	}
	
	public Enumeration<Object> keysProperty() {
		return m_pros.keys();
	}
	
	public synchronized void storeProperty(String comments) {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(m_profile);
			// Rewrites the whole file with the current table.
			m_pros.store(fOut, comments);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteFile() {
		// The table keeps its entries, so a later storeProperty recreates the file.
		m_profile.delete();
	}
}
