package com.daldavel.module;

/** The C2S calls whose results reach C2SModule.delegate. */
public enum C2SModuleApi {
    GoogleHelperGameStatsRecordEvent,
    GoogleHelperGameStatsRecordEvents,
    GoogleHelperGameStatsRecordProgress,
    GoogleHelperGameStatsRequestEventsUpload
}
