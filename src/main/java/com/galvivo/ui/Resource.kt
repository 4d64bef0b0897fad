package com.galvivo.ui

import android.content.Context
import com.galvivo.base.Android
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/** The app's resources looked up by name. */
object Resource {
    fun getString(name: String): String? {
        val context = Android.context
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /** The image loader works only once set up; this does it the first time. */
    fun initImageLoader() {
        if (!ImageLoader.getInstance().isInited) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(Android.context))
    }

    /** Loads an image into the loader's caches ahead of use. */
    fun loadImage(url: String?, options: DisplayImageOptions) {
        if (url.isNullOrEmpty()) return
        initImageLoader()
        ImageLoader.getInstance().loadImage(url, options, null)
    }

    fun getViewId(context: Context, name: String): Int = context.resources.getIdentifier(name, "id", context.packageName)

    fun getLayoutId(context: Context, name: String): Int = context.resources.getIdentifier(name, "layout", context.packageName)
}
