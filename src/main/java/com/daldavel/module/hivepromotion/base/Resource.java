package com.daldavel.module.hivepromotion.base;

import android.content.Context;

/** The app's resources looked up by name. */
public class Resource {
    public static int getLayoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return id(context, name, "drawable");
    }

    /** The colour itself, not its id. */
    public static int getColor(Context context, String name) {
        return context.getColor(id(context, name, "color"));
    }

    public static String getString(Context context, String name) {
        return context.getString(id(context, name, "string"));
    }

    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
