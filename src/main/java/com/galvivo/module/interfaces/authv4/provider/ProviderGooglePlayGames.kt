/*
 * Declares what a Play Games provider module implements, and fixes the name it registers under.
 * Sign-in and authentication checks answer through a (playerId, authCode) callback, while
 * achievement, leaderboard and stats calls report a ResultAPI to an optional listener. The default
 * notify helpers turn an outcome into that callback. A failure sends an empty player id with the
 * outcome's message, and a server-access success sends the pair's player id and code.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/** The Play Games sign-in provider and its achievements, leaderboards and game stats. */
interface ProviderGooglePlayGames : HiveModule {
    /**
     * Every implementation has the same fixed name, so HiveModuleManager stores it under the key
     * that callers look up.
     */
    override val hiveModuleName: String get() = HiveModuleName.authV4_Provider_GooglePlayGames

    val playGamesRedirectUri: String
    val playGamesServerClientId: String

    fun isGpgPcEnvironment(): Boolean
    fun lastAuthenticated(): Boolean
    /**
     * Answers in the same callback shape as signIn, and the notify helpers below serve both.
     */
    fun isAuthenticated(listener: (playerId: String, authCode: String) -> Unit)
    fun signIn(listener: (playerId: String, authCode: String) -> Unit)
    fun achievementsReveal(achievementId: String, listener: ((ResultAPI) -> Unit)?)
    fun achievementsUnlock(achievementId: String, listener: ((ResultAPI) -> Unit)?)
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ((ResultAPI) -> Unit)?)
    fun showAchievements(listener: ((ResultAPI) -> Unit)?)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ((ResultAPI) -> Unit)?)
    fun showLeaderboards(listener: ((ResultAPI) -> Unit)?)
    fun gameStatsRecordEvent(event: AuthV4.GameStatsEvent, listener: ((ResultAPI) -> Unit)?)
    fun gameStatsRecordEvents(events: List<AuthV4.GameStatsEvent>, listener: ((ResultAPI) -> Unit)?)
    fun gameStatsRequestEventsUpload(listener: ((ResultAPI) -> Unit)?)

    /** A failed check answers with an empty player id and the check's message. */
    fun notifyIsAuthenticatedFailed(listener: (String, String) -> Unit, result: Pair<Boolean, String?>) =
        listener("", result.second ?: "")

    /**
     * The message is not passed on: the listener gets the player id first and the auth code
     * second.
     */
    fun notifyIsAuthenticatedServerAccess(listener: (String, String) -> Unit, playerIdAndCode: Pair<String, String>, message: String) =
        listener(playerIdAndCode.first, playerIdAndCode.second)

    /**
     * As with the authentication check, a null message becomes an empty string, so the listener
     * never gets null.
     */
    fun notifySignInFailed(listener: (String, String) -> Unit, result: Pair<Boolean, String?>) =
        listener("", result.second ?: "")

    fun notifySignInServerAccess(listener: (String, String) -> Unit, playerIdAndCode: Pair<String, String>, message: String) =
        listener(playerIdAndCode.first, playerIdAndCode.second)

    /**
     * wrapPlayerID puts "G:" in front, so "123" becomes "G:123".
     */
    companion object {
        /** The player id under which the platform knows a Play Games player. */
        fun wrapPlayerID(value: String): String = "G:$value"
    }
}
