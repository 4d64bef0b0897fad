package com.daldavel.module.hivepromotion.base;

import com.galvivo.core.Configuration;

/** The addresses of the promotion server, under the platform's server setting. */
public class UrlManager {
    public enum UrlKeys { NEW_PROMOTION }

    private static final UrlManager instance = new UrlManager();

    public static UrlManager getInstance() {
        return instance;
    }

    public String getUrl(UrlKeys key) {
        return Configuration.INSTANCE.getPlatformServerUrl() + "/promotion";
    }
}
