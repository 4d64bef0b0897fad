package com.galvivo.ui

import android.content.Context
import com.galvivo.base.Android

/** The app's resources looked up by name. */
object Resource {
    fun getString(name: String): String? {
        val context = Android.context
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    fun getViewId(context: Context, name: String): Int = context.resources.getIdentifier(name, "id", context.packageName)

    fun getLayoutId(context: Context, name: String): Int = context.resources.getIdentifier(name, "layout", context.packageName)
}
