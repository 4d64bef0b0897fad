package com.daldavel.module;

/** The C2S calls whose results reach C2SModule.delegate. */
public enum C2SModuleApi {
    GoogleHelperGameStatsRecordEvent,
    GoogleHelperGameStatsRecordEvents,
    GoogleHelperGameStatsRecordProgress,
    GoogleHelperGameStatsRequestEventsUpload,
    InappV4Initialize,
    InappV4MarketConnect,
    InappV4ItemInfo,
    InappV4Purchase,
    InappV4Restore,
    InappV4TransactionFinish,
    InappV4SelectMarket,
    InappV4GetSelectedMarket,
    InappV4RequestBalance,
    InappV4ChargeBalance,
    InappV4GetAccountUuid,
    InappV4ShowInAppMessages,
    HivePromotionGetOfferwallState,
    HivePromotionInfo,
    HivePromotionShow,
    HivePromotionGetBannerInfo,
    PromotionInfo,
    PromotionShow,
    PromotionAcquisition,
    PromotionGetBannerInfo
}
