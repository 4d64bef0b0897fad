/*
 * Connects the Google Play Games v2 clients to ProviderGooglePlayGames. It covers sign-in and
 * authentication checks, achievements, leaderboards, game-stats events and version reporting. The
 * listener-based sign-in entry points run on an IO coroutine, where each step turns a Task
 * callback into a suspend call with suspendCancellableCoroutine. The order is: check setup, call
 * the sign-in client and, only when that reports authenticated, request a server-side auth code;
 * the outcome is handed back on the Main dispatcher. Achievement and leaderboard writes are
 * fire-and-forget without a listener and use the Immediate Task variants with one. The show
 * screens register a one-shot activity-result listener keyed by a random request code. Shared
 * state is lastAuthenticated and one lazily captured Activity used by every Games client.
 */
package com.galvivo.module.googleplaygames

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.playergameevent.PlayerGameEvent
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.security.SecureRandom
import java.util.HashMap
import java.util.Properties
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the application context for the Play Services check without UI and for PC detection; every
 * Games client is instead built from the lazily captured activity below.
 */
internal class HiveModuleGooglePlayGames(private val context: Context): ProviderGooglePlayGames {

    /**
     * Starts false and is written only by the completion listeners of the private
     * isAuthenticated() and signIn(). A call that ends at the setup check or in the catch block
     * leaves the previous value unchanged.
     */
    private var lastAuthenticated : Boolean = false

    override val playGamesRedirectUri = "https://auth.platform.example/callback"

    private val keyGooglePlayGamesServerClientId = "@serverClientId"
    override val playGamesServerClientId: String
        get() {

            // 1. 로컬변수. playgames로 별도 제공
            val forcedServerClientId = Configuration.googlePlayGamesServerClientId
            if (forcedServerClientId.isNullOrBlank() == false) {
                return forcedServerClientId
            }

            // 2. hive.json의 Providers config 오브젝트에
            // key가 "@serverClientId"인 데이터가 있다면 그 데이터를 사용합니다.
            return getProviderFromHiveConfig()
                .optString(keyGooglePlayGamesServerClientId, "").takeIf { it.isNotBlank() }
                ?: /* 없다면 실제 strings에 정의된 playgames serverClientId를 리턴*/
                Resource.getString("google_play_games_server_client_id") ?: ""
        }

    // *** Lazy 객체로써 최초 사용 시점에 초기화 ***
    private val activity: Activity by lazy { HiveActivity.getRecentActivity() as Activity }
    // 아래에서 activity에 접근할 때 사용합니다.
    private val gamesSignInClient get() = PlayGames.getGamesSignInClient(activity)
    /**
     * Like gamesSignInClient, these getters ask PlayGames for a client on every access, each bound
     * to the lazy activity. The first access to activity fixes which Activity every later client
     * uses for the life of this object.
     */
    private val achievementsClient get() = PlayGames.getAchievementsClient(activity)
    private val leaderboardsClient get() = PlayGames.getLeaderboardsClient(activity)
    private val gameStatsClient get() = PlayGames.getGameStatsClient(activity)

    // check authenticated
    private suspend fun isAuthenticated(): Pair<Boolean, String?> = suspendCancellableCoroutine { cont ->

        LoggerImpl.d("[GooglePlayGames] isAuthenticated()")

        // When the setup is invalid, the suspend call resumes with false and the reason, and the
        // sign-in client is never touched.
        checkInvalidSetup().let {
            if (it.first) {

                LoggerImpl.w("[GooglePlayGames] isAuthenticated check setup : ${it.second}")
                // The isActive check skips resuming a continuation that has already been cancelled
                // or completed, so the coroutine is resumed at most once.
                if( cont.isActive) {
                    cont.resume(Pair(false, it.second))
                }
                // This leaves the coroutine builder's lambda; without it, execution would fall
                // through to the client call and try to resume a second time.
                return@suspendCancellableCoroutine
            }
        }

        try {

            // The completion listener runs for both success and failure and is the only place the
            // continuation resumes on the normal path.
            gamesSignInClient.isAuthenticated().addOnCompleteListener { it ->

                val status = getGamesApiStatusMessage(it)
                // Success needs both a successful task and a result reporting authenticated, so a
                // successful task whose result says not authenticated follows the failure branch.
                // On success there is no ApiException, so status holds the string for the -99
                // fallback code.
                if (it.isSuccessful && (it.result?.isAuthenticated == true)) {
                    LoggerImpl.d("[GooglePlayGames] isAuthenticated - successful : $status")
                    lastAuthenticated = true
                    if( cont.isActive) {
                        cont.resume(Pair(true, status))
                    }
                }  else {
                    LoggerImpl.w("[GooglePlayGames] isAuthenticated - failed : $status")
                    lastAuthenticated = false
                    if( cont.isActive) {
                        cont.resume(Pair(false, status))
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] isAuthenticated - exception : ${e.message}")
            if( cont.isActive) {
                cont.resume(Pair(false, e.message))
            }
        }
    }

    // signIn
    private suspend fun signIn(): Pair<Boolean, String?> = suspendCancellableCoroutine { cont ->

        LoggerImpl.d("[GooglePlayGames] signIn()")

        // Passing true makes the setup check hand the Activity instead of the application context
        // to the Play Services availability check, together with the ui flag.
        checkInvalidSetup(true).let {
            if (it.first) {

                LoggerImpl.w("[GooglePlayGames] signIn check setup : ${it.second}")
                if( cont.isActive) {
                    cont.resume(Pair(false, it.second))
                }
                return@suspendCancellableCoroutine
            }
        }

        // signIn
        try {

            // The result mapping and the lastAuthenticated updates match isAuthenticated(); only
            // the client call differs.
            gamesSignInClient.signIn().addOnCompleteListener { it ->

                val status = getGamesApiStatusMessage(it)
                if (it.isSuccessful && (it.result?.isAuthenticated == true)) {
                    LoggerImpl.d("[GooglePlayGames] signIn - successful : $status")
                    lastAuthenticated = true
                    if( cont.isActive) {
                        cont.resume(Pair(true, status))
                    }
                }  else {
                    LoggerImpl.w("[GooglePlayGames] signIn - failed : $status")
                    lastAuthenticated = false
                    if( cont.isActive) {
                        cont.resume(Pair(false, status))
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] signIn - exception : ${e.message}")
            if( cont.isActive) {
                cont.resume(Pair(false, e.message))
            }
        }
    }

    // requestServerSideAccess
    private suspend fun requestServerSideAccess(): Pair<String?, String?> = suspendCancellableCoroutine { cont ->

        LoggerImpl.d("[GooglePlayGames] requestServerSideAccess()")

        // No setup check happens here. Both public entry points reach this step only after
        // authentication or sign-in has succeeded.
        try {

            // Asks for a server auth code for the resolved server client ID; true is passed as the
            // force-refresh-token flag.
            gamesSignInClient.requestServerSideAccess(playGamesServerClientId, true).addOnCompleteListener { it ->

                val status = getGamesApiStatusMessage(it)

                // Success needs a non-null result; that string is the auth code returned as the
                // first element of the pair. On failure or exception the code is null and the
                // second element carries the status or exception message.
                if (it.isSuccessful && it.result != null) {

                    val result = it.result
                    LoggerImpl.dL("[GooglePlayGames] requestServerSideAccess - successful")
                    LoggerImpl.dR("[GooglePlayGames] requestServerSideAccess - successful")

                    if( cont.isActive) {
                        cont.resume(Pair(result, status))
                    }
                }  else {
                    LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - failed : $status")
                    if( cont.isActive) {
                        cont.resume(Pair(null, status))
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - exception : ${e.message}")
            if( cont.isActive) {
                cont.resume(Pair(null, e.message))
            }
        }

    }

    /**
     * Returns a pair: the first element is true when the caller must stop, and the second gives
     * the reason. Pair(false, null) means the setup checks passed. ui picks the Activity over the
     * application context for the availability check.
     */
    private fun checkInvalidSetup(ui: Boolean = false): Pair<Boolean, String?> {
        // Google Play Service check
        if (Android.isGooglePlayServicesAvailable(if (ui) activity else context, ui) == false) {
            return Pair(true, "Google Play Services not available.")
        }

        if (keyGooglePlayGamesServerClientId.isBlank()) {
            // Provisional Key check
            return Pair(true,"Provisional key does not exist.")
        }

        // Result
        return Pair(false, null)
    }

    /**
     * Reports whether the device declares the HPE_EXPERIENCE system feature, queried through the
     * application context's package manager; the value is recomputed on each call.
     */
    override fun isGpgPcEnvironment(): Boolean {

        // Android에서 제공하는 시스템 피쳐를 통해 PC환경을 체크합니다.
        val isPcEnvironment = context.applicationContext.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        println("[GooglePlayGames] - isPcEnvironment : $isPcEnvironment")
        return isPcEnvironment
    }

    override fun lastAuthenticated(): Boolean {
        return lastAuthenticated
    }

    /**
     * Starts a new IO CoroutineScope that belongs to no lifecycle. If the silent authentication
     * check fails, only the failure notifier runs, on Main. Otherwise an auth code is requested. A
     * null code becomes "-9" as the authCode and "-99999" as the input to wrapPlayerID, and a null
     * access message becomes the text "null".
     */
    override fun isAuthenticated(listener: (playerId: String, authCode: String) -> Unit) {

        CoroutineScope(Dispatchers.IO).launch {

            val (auth, msg) = isAuthenticated()
            if (auth == false) {
                withContext(Dispatchers.Main) {
                    notifyIsAuthenticatedFailed(listener, Pair(auth, msg))
                }
                return@launch
            }

            val (code, accessMsg) = requestServerSideAccess()
            withContext(Dispatchers.Main) {
                val playerID = ProviderGooglePlayGames.wrapPlayerID(code ?: "-99999")
                notifyIsAuthenticatedServerAccess(listener, Pair(playerID, code ?: "-9"), accessMsg ?: "null")
            }
        }
    }

    /**
     * Follows the same two-step path as isAuthenticated(listener) but calls the interactive
     * sign-in. Here both the wrapped player ID input and the authCode fall back to "-99999" when
     * no code is returned.
     */
    override fun signIn(listener: (playerId: String, authCode: String) -> Unit) {

        CoroutineScope(Dispatchers.IO).launch {

            val (auth, msg) = signIn()
            if (auth == false) {
                withContext(Dispatchers.Main) {
                    notifySignInFailed(listener, Pair(auth, msg))
                }
                return@launch
            }

            val (code, accessMsg) = requestServerSideAccess()
            withContext(Dispatchers.Main) {
                val playerID = ProviderGooglePlayGames.wrapPlayerID(code ?: "-99999")
                notifySignInServerAccess(listener, Pair(playerID, code ?: "-99999"), accessMsg ?: "null")
            }
        }
    }

    // apis
    override fun achievementsReveal(achievementId: String, listener: ((ResultAPI) -> Unit)?) {

        // With a null listener, the plain reveal() is called and no result is ever reported. With
        // a listener, revealImmediate is used so that completion can be turned into a ResultAPI.
        LoggerImpl.d("[GooglePlayGames] achievementsReveal($achievementId)")

        try {

            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsReveal - call reveal()")
                achievementsClient.reveal(achievementId)
            } else {
                // A successful task maps to code 0 with Success; a failed one maps to -8 with the
                // reveal failure code. Both carry the status string from getGamesApiStatusMessage.
                achievementsClient.revealImmediate(achievementId).addOnCompleteListener { it ->

                    val status = getGamesApiStatusMessage(it)
                    if (it.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsReveal - successful : $status")
                        listener.invoke(ResultAPI(0, ResultAPI.Code.Success, status))
                    } else {

                        LoggerImpl.w("[GooglePlayGames] achievementsReveal - failed : $status")
                        listener.invoke(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal,
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] achievementsReveal - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal,
                    e.message
                )
            )
        }
    }

    /**
     * Mirrors achievementsReveal, with unlock and unlockImmediate and the unlock failure code.
     */
    override fun achievementsUnlock(achievementId: String, listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] achievementsUnlock($achievementId)")

        try {

            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsUnlock - call reveal()")
                achievementsClient.unlock(achievementId)
            } else {
                achievementsClient.unlockImmediate(achievementId).addOnCompleteListener { it ->

                    val status = getGamesApiStatusMessage(it)
                    if (it.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsUnlock - successful : $status")
                        listener.invoke(ResultAPI(0, ResultAPI.Code.Success, status))
                    } else {

                        LoggerImpl.w("[GooglePlayGames] achievementsUnlock - failed : $status")
                        listener.invoke(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock,
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] achievementsUnlock - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock,
                    e.message
                )
            )
        }

    }

    /**
     * value is passed to the client unchanged; no range or sign check is made at this level.
     * Fire-and-forget versus Immediate is chosen by the listener, as in reveal and unlock.
     */
    override fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: ((ResultAPI) -> Unit)?,
    ) {

        LoggerImpl.d("[GooglePlayGames] achievementsIncrement($incrementalAchievementId, $value)")
        try {

            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsIncrement - call reveal()")
                achievementsClient.increment(incrementalAchievementId, value)
            } else {
                achievementsClient.incrementImmediate(incrementalAchievementId, value).addOnCompleteListener { it ->

                    val status = getGamesApiStatusMessage(it)
                    if (it.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsIncrement - successful : $status")
                        listener.invoke(ResultAPI(0, ResultAPI.Code.Success, status))
                    } else {

                        LoggerImpl.w("[GooglePlayGames] achievementsIncrement - failed : $status")
                        listener.invoke(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement,
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] achievementsIncrement - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement,
                    e.message
                )
            )
        }

    }

    /**
     * Fetching the achievements intent is asynchronous. Only on success is a request code created
     * and a result listener registered, and both happen before the intent is launched, so the
     * result cannot arrive before something is listening for it.
     */
    override fun showAchievements(listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] showAchievements()")
        try {

            achievementsClient.achievementsIntent.addOnSuccessListener { intent ->

                LoggerImpl.d("[GooglePlayGames] showAchievements - successful")

                // request code, result code
                val requestCode = generateRequestCode()

                // handling a activity result event.
                HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {

                    // The listener receives every activity result. Results with a different
                    // request code are passed to super and the listener stays registered. It
                    // removes itself only when its own code arrives, so if that result never comes
                    // back it remains registered.
                    override fun onActivityResult(activity: Activity, requestCode2: Int, resultCode: Int, data: Intent?) {

                        LoggerImpl.d("[GooglePlayGames] showAchievements - onActivityResult : " + "\n" + "requestCode: $requestCode2" + "\n" + "resultCode: $resultCode" + "\n" + "intent: $intent")

                        if (requestCode2 != requestCode) {
                            super.onActivityResult(activity, requestCode2, resultCode, data)
                            return
                        }

                        // utility filter
                        if (isGamesActivityResultErrorCode(resultCode)) {
                            // A result code matched by isGamesActivityResultErrorCode is reported
                            // as -9 AuthV4GoogleLogout. Any other code counts as success, with the
                            // raw code as its message; for example, resultCode -1 gives the
                            // message "-1".
                            listener?.invoke(ResultAPI(-9, ResultAPI.Code.AuthV4GoogleLogout))
                        } else {
                            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, "$resultCode"))
                        }
                        HiveActivity.unregisterHiveActivityLifecycleListeners(this)
                    }
                })

                // call start activity for result
                startActivityForResultCatching(activity, intent, requestCode)

            }.addOnFailureListener {

                // Covers failure to obtain the intent. No listener is registered in this case, so
                // nothing is left to clean up.
                val status = getGamesApiStatusMessage(it)
                LoggerImpl.w("[GooglePlayGames] showAchievements - failed : $status")
                listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, status))
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] showAchievements - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,
                    e.message
                )
            )
        }

    }

    /**
     * Mirrors the achievement writers: submitScore without a listener, and submitScoreImmediate
     * with a ResultAPI of 0 or -8 with one.
     */
    override fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: ((ResultAPI) -> Unit)?,
    ) {

        LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore($leaderboardId, $score)")
        try {

            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore - call reveal()")
                leaderboardsClient.submitScore(leaderboardId, score)
            } else {
                leaderboardsClient.submitScoreImmediate(leaderboardId, score).addOnCompleteListener { it ->

                    val status = getGamesApiStatusMessage(it)
                    if (it.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore - successful : $status")
                        listener.invoke(ResultAPI(0, ResultAPI.Code.Success, status))
                    } else {

                        LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - failed : $status")
                        listener.invoke(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
                    e.message
                )
            )
        }

    }

    /**
     * Follows the same register-then-launch flow as showAchievements, using the all-leaderboards
     * intent and the leaderboard failure code.
     */
    override fun showLeaderboards(listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] showLeaderboards()")
        try {

            leaderboardsClient.allLeaderboardsIntent.addOnSuccessListener { intent ->

                LoggerImpl.d("[GooglePlayGames] showLeaderboards - successful")

                // request code, result code
                val requestCode = generateRequestCode()

                // handling a activity result event.
                HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {

                    // The parameter is named activity2 so that the launch below still refers to
                    // the class's captured activity instead of this callback argument.
                    override fun onActivityResult(activity2: Activity, requestCode2: Int, resultCode: Int, data: Intent?) {

                        LoggerImpl.d("[GooglePlayGames] showLeaderboards - onActivityResult : " + "\n" + "requestCode: $requestCode2" + "\n" + "resultCode: $resultCode" + "\n" + "intent: $intent")

                        if (requestCode2 != requestCode) {
                            super.onActivityResult(activity2, requestCode2, resultCode, data)
                            return
                        }

                        // utility filter
                        if (isGamesActivityResultErrorCode(resultCode)) {
                            listener?.invoke(ResultAPI(-9, ResultAPI.Code.AuthV4GoogleLogout))
                        } else {
                            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, "$resultCode"))
                        }
                        HiveActivity.unregisterHiveActivityLifecycleListeners(this)
                    }
                })

                // call start activity for result
                startActivityForResultCatching(activity, intent, requestCode)

            }.addOnFailureListener {

                val status = getGamesApiStatusMessage(it)
                LoggerImpl.w("[GooglePlayGames] showLeaderboards - failed : $status")
                listener?.invoke(
                    ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, status)
                )
            }
        } catch (e: Throwable) {

            LoggerImpl.w("[GooglePlayGames] showLeaderboards - exception : ${e.message}")
            listener?.invoke(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,
                    e.message
                )
            )
        }

    }

    /**
     * runCatching wraps both the property conversion and the client call. An invalid property
     * therefore becomes a -8 AuthV4GoogleObjectNotReady result before anything is recorded.
     * Success only means recordEvent returned without throwing.
     */
    override fun gameStatsRecordEvent(event: AuthV4.GameStatsEvent, listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] gameStatsRecordEvent($event)")

        // google client 호출
        runCatching { gameStatsClient.recordEvent(event.toGoogleEvent()) }.onSuccess {

            LoggerImpl.d("[GooglePlayGames] gameStatsRecordEvent - successful")
            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success))
        }.onFailure {

            LoggerImpl.w("[GooglePlayGames] gameStatsRecordEvent - exception : ${it.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleObjectNotReady, it.message))
        }
    }

    /**
     * Every event is converted before recordEvents is called, so one bad property in any event
     * fails the whole batch and records none of it. An empty list is passed through as an empty
     * list.
     */
    override fun gameStatsRecordEvents(events: List<AuthV4.GameStatsEvent>, listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] gameStatsRecordEvents(${events.size})")

        // google client 호출
        runCatching { gameStatsClient.recordEvents(events.map { it.toGoogleEvent() }) }.onSuccess {

            LoggerImpl.d("[GooglePlayGames] gameStatsRecordEvents - successful")
            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success))
        }.onFailure {

            LoggerImpl.w("[GooglePlayGames] gameStatsRecordEvents - exception : ${it.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleObjectNotReady, it.message))
        }
    }

    /**
     * Success is reported as soon as requestEventsUpload returns without throwing; the upload
     * itself is not awaited.
     */
    override fun gameStatsRequestEventsUpload(listener: ((ResultAPI) -> Unit)?) {

        LoggerImpl.d("[GooglePlayGames] gameStatsRequestEventsUpload()")

        // google client 호출
        runCatching { gameStatsClient.requestEventsUpload() }.onSuccess {

            LoggerImpl.d("[GooglePlayGames] gameStatsRequestEventsUpload - successful")
            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success))
        }.onFailure {

            LoggerImpl.w("[GooglePlayGames] gameStatsRequestEventsUpload - exception : ${it.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleObjectNotReady, it.message))
        }
    }

    private fun AuthV4.GameStatsEvent.toGoogleEvent(): PlayerGameEvent {

        // builder
        val builder = PlayerGameEvent.Builder(this.eventName)

        // add properties
        for (property in this.properties) {

            when (property.type) {

                "STRING" -> {
                    builder.addProperty(property.key, property.value)
                }
                "BOOL" -> {
                    builder.addProperty(property.key, property.value.toBooleanStrictOrNull()
                        ?: throw IllegalArgumentException("Invalid BOOL value. key: ${property.key}, value: ${property.value}"))
                }
                "INT64" -> {
                    builder.addProperty(property.key, property.value.toLong())
                }
                "DOUBLE" -> {
                    builder.addProperty(property.key, property.value.toDouble())
                }
                else -> {
                    throw IllegalArgumentException("Unknown property type. key: ${property.key}, type: ${property.type}")
                }
            }
        }

        // build
        return builder.build()
    }

    /**
     * Returns the provider object stored under "googleplaygames", which playGamesServerClientId
     * reads for its second lookup.
     */
    private fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("googleplaygames")
    }

    /**
     * A new SecureRandom is created on each call; nextInt(65500) yields values from 0 to 65499.
     * These codes are not checked against codes used elsewhere.
     */
    private fun generateRequestCode(): Int {
        val code = SecureRandom().nextInt(65500)
        return if (code < 0) -code else code
    }

    /**
     * A task that failed with an ApiException gives that status code's string. A successful task,
     * or one failing with another exception type, gives the string for -99.
     */
    private fun getGamesApiStatusMessage(task: Task<*>): String {
        return CommonStatusCodes.getStatusCodeString((task.exception as? ApiException)?.statusCode ?: -99)
    }

    /**
     * This overload serves addOnFailureListener, which supplies an Exception instead of a Task; it
     * uses the same ApiException check and -99 fallback.
     */
    private fun getGamesApiStatusMessage(exception: Exception): String {
        return CommonStatusCodes.getStatusCodeString((exception as? ApiException)?.statusCode ?: -99)
    }

    // Google Play 버전 체크
    override fun getVersionInfo(): Map<String, String> {

        // The module entry is a fixed string.
        val versionInfo = HashMap<String, String>()
        versionInfo[ModuleCheckName.Hive_Authv4_Google_Playgames] = "26.7.0"

        // The library version is read from a properties resource through the recent activity's
        // class loader. Any failure, such as a missing resource, is swallowed by runCatching, and
        // the library entry is then left out of the map.
        runCatching {
            val prop = Properties()
            HiveActivity.getRecentActivity().classLoader.getResourceAsStream("play-services-games-v2.properties").use { prop.load(it) }

            versionInfo[ModuleCheckName.Play_Services_Gamesv2] = prop.getProperty("version")
        }

        return versionInfo
    }

    // PlayGames Logout을 위한 래핑
    internal fun isGamesActivityResultErrorCode(resultCode: Int): Boolean {
        return resultCode == 10001
    }

}
