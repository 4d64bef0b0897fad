package com.daldavel.module.manager;

import android.app.Activity;
import android.net.Uri;

import com.galvivo.standalone.HiveLifecycle;

/** Engagement links ("interwork://..."), which the SDK handles instead of a web view. */
public class ModuleEngagement {
    /** True when the link was the SDK's: it then reaches the SDK's lifecycle listeners. */
    public static boolean processHiveEngagement(Activity activity, String source, String url) {
        if (url == null || !"interwork".equals(Uri.parse(url).getScheme())) return false;
        HiveLifecycle.processUri(url);
        return true;
    }
}
