/*
 * A call's outcome: an errorCode, a Code and an optional message. isSuccess and isFailure read
 * only errorCode, so the Code travels alongside as detail. The (code, message) constructor picks
 * errorCode from the code: 0 for Success and -8 for anything else. Code values fall into negative
 * ranges: -1000000s auth, -2000000s in-app purchase, -3000000s promotion, -4000000s social and
 * -5000000s platform helper.
 */
package com.galvivo

/**
 * The result of an SDK call: errorCode 0 is success, a negative errorCode the kind of failure,
 * and code the exact reason.
 */
class ResultAPI @JvmOverloads constructor(
    val errorCode: Int,
    val code: Code,
    val errorMessage: String? = null,
) {
    /**
     * Success: errorCode 0, Code.Success and no message.
     */
    constructor() : this(0, Code.Success)

    /** A result of that code: no error for Success, a response failure (-8) for any other. */
    constructor(code: Code, errorMessage: String?) : this(if (code == Code.Success) 0 else -8, code, errorMessage)

    /**
     * Only errorCode is checked, so ResultAPI(0, Code.IAPV4ResponseError) still counts as success.
     */
    val isSuccess: Boolean get() = errorCode == 0

    val isFailure: Boolean get() = !isSuccess

    /**
     * value is separate from errorCode: IAPV4's needMarket() pairs errorCode -7 with
     * IAPV4NeedMarketConnect, whose value is -2000002.
     */
    enum class Code(val value: Int) {
        Success(0),
        AuthUserCanceled(-1000006),
        AuthNetworkErrorInitialize(-1000010),
        AuthNetworkErrorLogin(-1000012),
        AuthNetworkErrorGuestLogin(-1000013),
        AuthResponseFailLogin(-1000014),
        AuthNetworkErrorRequestUpdate(-1000015),
        AuthUserInBlacklist(-1000016),
        AuthUserInBlacklistActionDefault_DoExit(-1000017),
        AuthCancelSelection(-1000018),
        AuthNetworkErrorLogout(-1000019),
        /**
         * Declaration order is not value order: this -1000011 entry comes after -1000019, so
         * ordinal does not follow value.
         */
        AuthResponseFailInitialize(-1000011),
        AuthNetworkErrorCheckMaintenance(-1000020),
        AuthResponseFailCheckMaintenance(-1000021),
        AuthMaintenanceActionOpenURL_DoExit(-1000022),
        AuthMaintenanceActionExit_DoExit(-1000023),
        AuthMaintenanceActionDone(-1000024),
        AuthMaintenanceActionDefault_DoExit(-1000025),
        AuthMaintenanceTimeover_DoExit(-1000026),
        AuthSkipPermissionView(-1000030),
        AuthInProgressRequestPermissionViewData(-1000031),
        AuthResponseFailRequestPermissionViewData(-1000032),
        AuthInvalidParamShowTerms(-1000040),
        PlatformHelperOSVersionNotSupported(-5000001),
        SocialNetworkError(-4000001),
        SocialResponseFail(-4000002),
        SocialHIVESocialDialogClosed(-4000003),
        AuthV4GoogleLogout(-1000109),
        AuthV4GoogleObjectNotReady(-1000110),
        AuthV4GoogleResponseFailAchievementsReveal(-1000111),
        AuthV4GoogleResponseFailAchievementsUnlock(-1000112),
        AuthV4GoogleResponseFailAchievementsIncrement(-1000113),
        AuthV4GoogleResponseFailShowAchievements(-1000114),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(-1000115),
        AuthV4GoogleResponseFailShowLeaderboards(-1000116),
        AuthV4ProviderNotSupported(-1000117),
        IAPV4MarketNotSupported(-2000001),
        IAPV4NeedMarketConnect(-2000002),
        IAPV4CancelMarketSelect(-2000003),
        IAPV4CancelPayment(-2000004),
        IAPV4RestoreNotOwned(-2000005),
        IAPV4ResponseError(-2000006),
        PromotionNetworkError(-3000001),
        PromotionShowDialogFail(-3000002),
        PromotionResponseFailShowPromotion(-3000003),
        PromotionResponseFailShowCustomContents(-3000004),
        PromotionResponseFailShowOfferwall(-3000005),
        PromotionResponseFailShowReview(-3000006),
        PromotionResponseFailGetViewInfo(-3000007),
        PromotionResponseFailGetBadgeInfo(-3000008),
        PromotionResponseFailGetAppInvitationData(-3000009),
        PromotionFinishPlayback(-3000010),
        PromotionCancelPlayback(-3000011),
        PromotionYTPlayerError(-3000012),
    }

    /**
     * Prints the name and numeric value of the code, for example "ResultAPI(errorCode=-7,
     * code=IAPV4NeedMarketConnect(-2000002), message=...)".
     */
    override fun toString() = "ResultAPI(errorCode=$errorCode, code=$code(${code.value}), message=$errorMessage)"
}
