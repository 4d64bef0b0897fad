package com.galvivo.v1.impl;

import com.galvivo.v1.ConfigurationV1;

/** The v1 settings the promotion views read. */
public class ConfigurationImpl {
    private static final ConfigurationImpl instance = new ConfigurationImpl();
    private String engagementQueryData;

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    /** Seconds. */
    public int getHttpReadTimeout() {
        return ConfigurationV1.getHttpReadTimeout();
    }

    /** The query of the last engagement link the game was opened with. */
    public String getEngagementQueryData() {
        return engagementQueryData;
    }

    public void setEngagementQueryData(String engagementQueryData) {
        this.engagementQueryData = engagementQueryData;
    }
}
