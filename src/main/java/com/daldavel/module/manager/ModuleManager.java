package com.daldavel.module.manager;

import android.content.Context;

/** The v1 modules' shared data, and which of the platform's servers they use. */
public class ModuleManager {
    public enum SERVER_STATE { LIVE_SERVER, SANDBOX_SERVER, STAGING_SERVER, DEV_SERVER }

    public static ModuleData getDatas(Context context) {
        return ModuleData.getInstance(context);
    }
}
