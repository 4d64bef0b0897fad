/*
 * Keeps set values in an in-memory map until writeProperties copies them into the private
 * preferences file "hive.property". Reads check that map first, so a value that is set but not yet
 * written already reads back. A lock on the map lets threads set and read while a write drains it.
 */
package com.galvivo.base

import android.content.Context

/** The SDK's settings that outlive the app, in the app's shared preferences; set values are kept once written. */
class Property private constructor() {
    enum class PropertySaveOption { SaveEmptyString }

    private val pending = mutableMapOf<String, String>()
    private val preferences get() = Android.context.getSharedPreferences("hive.property", Context.MODE_PRIVATE)

    fun getValue(key: String): String? = synchronized(pending) { pending[key] } ?: preferences.getString(key, null)

    fun getValue(key: String, defaultValue: String): String = getValue(key) ?: defaultValue

    fun setValue(key: String, value: String, option: PropertySaveOption) {
        synchronized(pending) { pending[key] = value }
    }

    fun writeProperties() {
        // The map is copied and cleared in one locked step. A value set during the disk write
        // therefore stays for the next call and is not lost.
        val values = synchronized(pending) { pending.toMap().also { pending.clear() } }
        preferences.edit().apply { values.forEach { (k, v) -> putString(k, v) } }.apply()
    }

    companion object {
        val INSTANCE = Property()
    }
}
