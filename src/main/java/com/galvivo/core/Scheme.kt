package com.galvivo.core

import android.net.Uri

/** A link that the SDK handles itself, such as "interwork://hive/iapupdated". */
class Scheme(val uri: String) {
    val scheme: String? get() = Uri.parse(uri).scheme
}
