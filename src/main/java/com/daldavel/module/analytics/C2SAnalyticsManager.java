package com.daldavel.module.analytics;

import com.daldavel.module.hivepromotion.base.HttpClient;
import com.galvivo.core.Configuration;
import com.galvivo.v1.impl.AnalyticsImpl;

/** Sends the user-entry funnel steps to the platform's analytics server. */
public class C2SAnalyticsManager {
    private static final C2SAnalyticsManager instance = new C2SAnalyticsManager();

    public static C2SAnalyticsManager getInstance() {
        return instance;
    }

    public void sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack track) {
        HttpClient.post(Configuration.INSTANCE.getPlatformServerUrl() + "/analytics/funnels",
                "{\"track\":" + track.getValue() + "}", 15, (result, response) -> { });
    }
}
