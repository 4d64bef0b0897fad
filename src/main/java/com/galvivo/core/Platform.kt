/*
 * Each access reads the current default Locale afresh.
 */
package com.galvivo.core

import java.util.Locale

/**
 * The device's locale.
 */
object Platform {
    val language: String? get() = Locale.getDefault().language
    val country: String? get() = Locale.getDefault().country
}
