package com.daldavel.module;

import com.galvivo.configuration.ConfigurationImpl;

/** The game's app as the C2S modules name it. */
public class C2SModuleAppInfo {
    private static final C2SModuleAppInfo instance = new C2SModuleAppInfo();

    public static C2SModuleAppInfo getInstance() {
        return instance;
    }

    public String getAppId() {
        return ConfigurationImpl.INSTANCE.getAppId();
    }
}
