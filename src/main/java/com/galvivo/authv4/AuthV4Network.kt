/*
 * Builds, sends and interprets the AuthV4 server calls: provider tokens, player sign-in and
 * sign-out, account linking and conflicts, profiles, blacklist checks, and provisioning calls for
 * agreements, maintenance, metadata and integration data. Each request is a fresh Protocol whose
 * parameters are set in a try block that only logs failures; it is then sent with a callback-based
 * request or, in suspend functions, with request() cast back to its concrete type. Player calls
 * add playerToken as the Authorization header and call setOauthToken(AuthV4Account). One private
 * mapper turns server result codes into ResultAPI by their thousands group. State kept across
 * calls is noticePopupSettleBillReqResult, provisioning payloads cached in Property, and
 * Configuration.metaData.
 */
package com.galvivo.authv4

import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.Result
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.AuthIdp
import com.galvivo.protocol.authv4.AuthIdpToken
import com.galvivo.protocol.authv4.AuthV4.AuthV4Response
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.IsGamerId
import com.galvivo.protocol.authv4.OauthToken
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.membership.Membership
import com.galvivo.protocol.profileapi.GetPlayer
import com.galvivo.protocol.profileapi.ProfileApi.ProfileApiResponse
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.profileapi.UploadFile
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AddSetInfo
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetBlockedCountry
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.protocol.provision.NoticePopupSettleBill
import com.galvivo.protocol.provision.Provision.ProvisionResponse
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/**
 * Parameter setup failures are caught and logged inside each apply block, so a request is still
 * sent even when a setParam call threw, carrying only the parameters set before the throw.
 */
internal object AuthV4Network {

    /** 특정 API에 대해 결제정산 최초 동의하기 위한 API 호출용 */
    @Suppress("SpellCheckingInspection")
    val noticePopupSettleBillReqResult: MutableMap<Int, Boolean> = mutableMapOf(
        1 to false,
        2 to false,
        3 to false,
        4 to false
    )

    /**
     * Used by the launch-based wrappers below so their network work runs off the caller's thread;
     * signInPlayer passes Dispatchers.IO directly, which is the same dispatcher.
     */
    private val ioDispatcher = Dispatchers.IO

    /**
     * 비회원 여부 조회
     */
    internal fun isGamerId(provider: AuthV4ProviderAdapter, callback: (ResultAPI, Boolean, String?, String?) -> Unit) {
        // The provider's idpType value and userId become idp_id and idp_user_id; no custom auth
        // key is sent on this path.
        isGamerId(provider.idpType.value, provider.userId, null, callback)
    }

    /**
     * 비회원 여부 조회
     */
    internal fun isGamerId(authKey: String, callback: (ResultAPI, Boolean, String?, String?) -> Unit) {
        // Only the custom auth key identifies the user on this path; idp_id and idp_user_id are
        // left out of the request.
        isGamerId(null, null, authKey, callback)
    }

    /**
     * Shared by both public overloads, which pass null for the identity fields they do not use.
     * The callback receives the mapped result, whether the user is a gamer id, and the server's
     * signature and url.
     */
    private fun isGamerId(idpId: String?, idpUserId: String?, authKey: String?, callback: (ResultAPI, Boolean, String?, String?) -> Unit) {
        Protocol<IsGamerId>().apply {
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)

                // Null or blank values are not sent at all, so the server sees absent keys rather
                // than empty strings.
                if (idpId.isNullOrBlank().not())
                    setParam(HiveKeys.KEY_idp_id, idpId)

                if (idpUserId.isNullOrBlank().not())
                    setParam(HiveKeys.KEY_idp_user_id, idpUserId)

                if (authKey.isNullOrBlank().not())
                    setParam(HiveKeys.KEY_custom_auth_key, authKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] isGamerId Exception: $e")
            }

        }.request {
            // Starts as the server's mapped result; it is replaced only when the call succeeded
            // but returned incomplete data.
            var apiResult: ResultAPI = it.response.toResultAPI()
            var isGamerId = false
            // Both the transport result and the response's own success flag must hold. A gamer id
            // then also needs a non-blank signature and url; for example a successful response
            // with a signature but a blank url yields isGamerId false and result -8 with
            // AuthV4InvalidResponseData.
            if (it.response.result.isSuccess && it.response.isSuccess) {
                if(it.response.signature.isNotBlank() && it.response.url.isNotBlank()) {
                    isGamerId = true
                } else {
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData)
                }
            }
            // signature and url are passed through in every case, including failures, so callers
            // must check the result and the flag before using them.
            callback(apiResult, isGamerId, it.response.signature, it.response.url)
        }
    }

    /**
     * 애니메이트GO 인가 코드로 토큰을 발급받는다.
     */
    fun getAnimateGoToken(code: String, codeVerifier: String, redirectUri: String?, callback: (AnimateGoTokenResult) -> Unit) {
        // Authorization-code grant: the code and PKCE verifier are sent, plus redirectUri when
        // given; no refresh token is sent.
        requestAnimateGoToken("authorization_code",code,codeVerifier,null,redirectUri,callback)
    }

    /** 액세스 토큰 갱신 */
    fun refreshAnimateGoToken(refreshToken: String, callback: (AnimateGoTokenResult) -> Unit) {
        // Refresh grant: only the refresh token is sent; code, verifier and redirect URI are null
        // and are therefore omitted.
        requestAnimateGoToken("refresh_token",null,null,refreshToken,null,callback)
    }

    /**
     * One request path for both grant types; the grant_type string tells the server which of the
     * optional values were supplied. idp_id is fixed to the ANIMATE_GO provider value whatever the
     * caller passes.
     */
    private fun requestAnimateGoToken(
        grantType: String,
        code: String?,
        codeVerifier: String?,
        refreshToken: String?,
        redirectUri: String?,
        callback: (AnimateGoTokenResult) -> Unit
    ) {
        Protocol<AuthIdpToken>().apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, HiveLifecycle.did)
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.country)
                setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_id, AuthV4.ProviderType.ANIMATE_GO.value)
                setParam(KEY_grant_type, grantType)
                // Each optional value is set only when non-null, so a refresh request carries no
                // idp_code or code_verifier keys at all.
                if(code != null) setParam(KEY_idp_code, code)
                if(codeVerifier != null) setParam(KEY_code_verifier, codeVerifier)
                if(refreshToken != null) setParam(KEY_refresh_token, refreshToken)
                if(redirectUri != null) setParam(KEY_redirect_uri, redirectUri)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] requestAnimateGoToken Exception: $e")
            }
        }.request {
            // Absent user id and tokens become empty strings, so callers see "" rather than null
            // on failure; accessTokenExpireIn is copied as the response reports it.
            val result = AnimateGoTokenResult(
                resultApi = it.response.toResultAPI(),
                userId = it.response.idpUserId?:"",
                accessToken = it.response.idpToken?:"", refreshToken = it.response.idpRefreshToken?:"",
                accessTokenExpireIn = it.response.idpTokenExpireIn
            )

            // The user id goes only to the dL log call, while dR receives just the grant type and
            // result.
            LoggerImpl.dL("[AuthV4Network] requestAnimateGoToken($grantType) : ${result.resultApi}\n" +
                    "    ${result.userId}")
            LoggerImpl.dR("[AuthV4Network] requestAnimateGoToken($grantType) : ${result.resultApi}")
            callback(result)
        }
    }

    /**
     * Value returned by both AnimateGo token calls; userId and the tokens are never null but are
     * empty strings when the response lacked them.
     */
    data class AnimateGoTokenResult(
        val resultApi: ResultAPI,
        val userId: String,
        val accessToken: String,
        val refreshToken: String,
        val accessTokenExpireIn: Int
    )

    /**
     * idp 인가 코드로 idp 토큰을 받아오는 api
     */
    fun getAuthIdpToken(idpType: AuthV4.ProviderType, code: String, redirectUri: String?, callback: (ResultAPI, String, String) -> Unit) {
        /**
         * Unlike the AnimateGo request, no grant type is sent here, and redirectUri is set even
         * when it is null.
         */
        Protocol<AuthIdpToken>()
            .apply {
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, HiveLifecycle.did)
                    setParam(KEY_sdk_version, Configuration.sdkVersion)
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_idp_code, code)
                    setParam(KEY_idp_id, idpType.value)
                    setParam(KEY_redirect_uri, redirectUri)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAuthIdpToken Exception: $e")
                }
            }.request {
                val apiResult: ResultAPI = it.response.toResultAPI()
                // Missing idpUserId or idpToken become empty strings, so the callback always gets
                // non-null strings and the caller decides from apiResult whether they are usable.
                val idpUserId = it.response.idpUserId?: ""
                val idpToken = it.response.idpToken?: ""

                LoggerImpl.dL("[AuthV4Network] getAuthIdpToken : $apiResult\n" +
                        "    $idpUserId")
                LoggerImpl.dR("[AuthV4Network] getAuthIdpToken : $apiResult")

                callback(apiResult, idpUserId, idpToken)
            }
    }

    /**
     * 애플 로그인 정보로 플레이어 정보를 조회한다.
     */
    internal fun getAuthIdp(
        idpType: AuthV4.ProviderType,
        userId: String,
        token: String,
        player: String,
        callback: (ResultAPI, Long, String, String, AuthV4.PlayerInfo?) -> Unit
    ) {
        // The callback gets the mapped result, the parsed player id, provider user id and provider
        // id, and a PlayerInfo; the id and strings stay 0 and "" whenever the response is not
        // parsed.
        Protocol<AuthIdp>().apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, HiveLifecycle.did)
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.country)
                setParam(KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_user_id, userId)
                setParam(KEY_idp_id, AuthV4.ProviderType.SIGNIN_APPLE.value)
                setParam(KEY_idp_token, token)
                setParam(KEY_player, player)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAuthIdp Exception: $e")
            }
        }.request {
            val apiResult: ResultAPI = it.response.toResultAPI()
            var playerId = 0L
            var idpUserId = ""
            var idpId = ""
            var playerInfo: AuthV4.PlayerInfo? = null
            // Parsing runs only when both success flags hold and the body contains a data key;
            // otherwise playerInfo stays null.
            if (it.response.result.isSuccess && it.response.isSuccess && it.response.contentJSONObject.has("data")) {
                // playerInfo is assigned before parsing, so if a later step throws the callback
                // still receives this object with only the fields set so far; for example a
                // response without an Authorization header yields a PlayerInfo with playerId
                // filled but playerToken and did left at their defaults.
                val info = AuthV4.PlayerInfo()
                playerInfo = info
                try {
                    LoggerImpl.i("[AuthV4Network] getAuthIdp, response - set playerId userId idpId")
                    it.response.data?.let { data ->
                        playerId = data.getLong(KEY_player_id.value)
                        idpUserId = data.getString(KEY_idp_user_id.value)
                        idpId = data.getString(KEY_idp_id.value)
                    }
                    info.playerId = playerId
                    // The player token comes from the response's Authorization header, not from
                    // the body; a missing header throws, so no token is recorded.
                    val playerToken = it.response.header["Authorization"] as String?
                        ?: throw Exception("player token is empty")
                    info.playerToken = playerToken
                    // did falls back to an empty string when HiveLifecycle.did is null.
                    info.did = HiveLifecycle.did ?: ""
                    // Known provider ids go into providerInfoData keyed by ProviderType; any other
                    // id, an empty one included, goes into customProviderInfoData keyed by the raw
                    // id string.
                    val providerType = AuthV4.ProviderType.getProviderType(idpId)
                    if (providerType != null) {
                        info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                    } else {
                        info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAuthIdp response Exception: $e")
                }
            }
            callback(apiResult, playerId, idpUserId, idpId, playerInfo)
        }
    }

    /**
     * 로그인 요청
     */
    internal fun signIn(recaptchaToken: String?, callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?, String?) -> Unit) {
        // Each call creates a new CoroutineScope on the IO dispatcher and discards the returned
        // Job, so the caller cannot cancel the sign-in, and nothing here switches the callback
        // back to the caller's thread.
        CoroutineScope(ioDispatcher).launch {
            signInJob(recaptchaToken, callback)
        }
    }
    /**
     * Idp 로그인
     */
    internal fun signInIdp(provider: AuthV4ProviderAdapter, player: String, callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?, String?) -> Unit) {
        // Same launch pattern as signIn: a detached IO coroutine runs signInIdpJob with the
        // provider and the player string.
        CoroutineScope(ioDispatcher).launch {
            signInIdpJob(provider, player, callback)
        }
    }

    /**
     * 커스텀 인증 키로 Idp 로그인
     */
    internal fun customAuthSignInIdp(authKey: String, player: String, callback: (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?, String?) -> Unit) {
        // Detached IO coroutine as in signIn; the job receives the raw auth key rather than a
        // provider adapter.
        CoroutineScope(ioDispatcher).launch {
            customAuthSignInIdpJob(authKey, player, callback)
        }
    }

    /**
     * 플레이어 로그인
     */
    internal fun signInPlayer(
        playerInfo: AuthV4.PlayerInfo,
        callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo?, String?) -> Unit
    ) {
        // Uses Dispatchers.IO directly rather than ioDispatcher; both name the same dispatcher, so
        // the behaviour matches the other sign-in wrappers.
        CoroutineScope(Dispatchers.IO).launch {
            signInPlayerJob(playerInfo, callback)
        }
    }

    /**
     * Checks the session locally before any network call; a null player or an empty token never
     * reaches the server.
     */
    internal fun signOut(playerInfo: AuthV4.PlayerInfo?, callback: (ResultAPI, SignOut?) -> Unit) {
        Protocol<SignOut>().apply {
            val did = HiveLifecycle.did
            if (playerInfo == null) {
                LoggerImpl.d("[AuthV4Network] signOut, playerInfo is null")
                callback(ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerInfo is null"), null)
                // return@signOut leaves the whole signOut function from inside apply, so request
                // is never called and the callback gets -9 AuthV4InvalidSession with a null
                // protocol object; callers must handle a null SignOut.
                return@signOut
            }

            if (playerInfo.playerToken.isEmpty()) {
                LoggerImpl.d("[AuthV4Network] signOut, playerToken is empty")
                callback(ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerToken is empty"), null)
                return@signOut
            }

            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                // did was read once before the checks and may be null; it is sent as it is.
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)

                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                // The Authorization header is set first and setOauthToken(AuthV4Account) second;
                // every player-authenticated call in this object follows the same pair.
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signOut Exception: $e")
            }
        }.request {
            // Passes the protocol object itself so the caller can read the raw response beyond the
            // mapped result.
            callback(it.response.toResultAPI(), it)
        }
    }

    /** Idp 계정 연동 */
    internal fun connect(playerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit) {
        // Detached IO coroutine as in signIn; connectJob takes the provider first and the player
        // second, the reverse of this function's parameter order.
        CoroutineScope(ioDispatcher).launch {
            connectJob(provider, playerInfo, callback)
        }
    }

    /** 커스텀 인증 키 계정 연동 */
    internal fun customAuthConnect(playerInfo: AuthV4.PlayerInfo, authKey: String, callback: (ResultAPI, CustomAuthConnect, AuthV4.PlayerInfo?, String?) -> Unit) {
        // Sent directly with a callback request on the caller's side, unlike connect, which runs a
        // coroutine job.
        Protocol<CustomAuthConnect>().apply {
            val did = HiveLifecycle.did
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_custom_auth_key, authKey)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] customAuthConnect Exception: $e")
            }
        }.request {
            // A var because a CONFLICT_PLAYER response with unreadable data downgrades it below.
            var apiResult = it.response.toResultAPI()
            var conflictPlayer: AuthV4.PlayerInfo? = null
            var conflictAuthKey: String? = null
            // Only the 1002 server code, mapped to AuthV4ConflictPlayer, is read for the other
            // player's details; every other result is passed on with both conflict values null.
            if (apiResult.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                try {
                    it.response.data?.let { data ->
                        val info = AuthV4.PlayerInfo()
                        // conflictAuthKey is read first, so if a later field such as player_id is
                        // absent, the callback can receive the key while conflictPlayer is null.
                        conflictAuthKey = data.getString("custom_auth_key")
                        info.playerId = data.getLong("player_id")
                        val idpUserId = data.getString("idp_user_id")
                        val idpId = data.getString("idp_id")
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        conflictPlayer = info
                    }
                } catch (e: Exception) {
                    val msg = "ResponseCustomAuthConnect Exception: $e\n$it"
                    LoggerImpl.w(msg)
                    LoggerImpl.wR("ResponseCustomAuthConnect Exception: $e")
                    conflictPlayer = null
                    // A parse failure replaces the conflict result with -8
                    // AuthV4ConflictPlayerHandlingFail; if data is absent altogether, the result
                    // stays AuthV4ConflictPlayer with conflictPlayer null.
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $msg")
                }
            }
            callback(apiResult, it, conflictPlayer, conflictAuthKey)
        }
    }

    /** Idp 계정 연동 해제 */
    internal fun disconnect(playerInfo: AuthV4.PlayerInfo, providerInfo: AuthV4.ProviderInfo, callback: (ResultAPI, Disconnect) -> Unit) {
        // The link to remove is identified by providerName, providerUserId and providerAppId from
        // the given ProviderInfo, together with the player's id and token.
        Protocol<Disconnect>().apply {
            val did = HiveLifecycle.did
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_id, providerInfo.providerName)
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_appid, providerInfo.providerAppId)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] disconnect Exception: $e")
            }
        }.request {
            // The result is returned without parsing; any change to local player data after a
            // successful disconnect is left to the caller.
            callback(it.response.toResultAPI(), it)
        }
    }

    /** 게이머 아이디 웹뷰에 전달할 POST 데이터 */
    internal fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        // Builds the JSON only; nothing is sent from here, and the caller decides how the WebView
        // posts it.
        val json = JSONObject().putCI()
        val did = HiveLifecycle.did
        json.put(KEY_appid, ConfigurationImpl.appId)
        json.put(KEY_did, did)
        json.put(KEY_sdk_version, "4.26.7.0")
        json.put(KEY_os_version, Android.getOSVersion())
        json.put(KEY_os, "A")
        json.put(KEY_device_model, Android.deviceModel)
        json.put(KEY_hive_country, ConfigurationImpl.hiveCountry)
        json.put(KEY_game_language, ConfigurationImpl.hiveLanguage)
        // A blank idpUserId leaves the key out entirely instead of sending an empty value;
        // signature is always included.
        if (idpUserId.isNotBlank()) {
            json.put(KEY_idp_user_id, idpUserId)
        }
        json.put(KEY_signature, signature)
        return json
    }

    /** Idp 유저 아이디 목록으로 플레이어 아이디를 조회한다. */
    internal fun getIdpUid(
        playerInfo: AuthV4.PlayerInfo,
        providerType: AuthV4.ProviderType,
        providerUserIds: String,
        callback: (ResultAPI, GetIdpUid, HashMap<String, Long>) -> Unit
    ) {
        Protocol<GetIdpUid>().apply {
            val did = HiveLifecycle.did
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_id, providerType.value)
                // providerUserIds is sent as one string under idp_user_id; any joining of several
                // ids into that string is the caller's job.
                setParam(KEY_idp_user_id, providerUserIds)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getIdpUid Exception: $e")
            }
        }.request {
            var apiResult = it.response.toResultAPI()
            // The map is empty, not null, when the call fails or returns no data, so an empty map
            // alone does not signal an error.
            val map = HashMap<String, Long>()
            if (apiResult.isSuccess) {
                try {
                    LoggerImpl.d("ResponseProviderFriendsList  Enter isSuccess")
                    val data = it.response.data
                    if (data != null) {
                        // Entries are parsed one by one and a bad entry is only logged, so a
                        // response with one malformed item still yields the others. If the same
                        // idp_user_id appears twice, the later player_id overwrites the earlier
                        // one; for example entries (a, 1) and (a, 2) give {a=2}.
                        for (i in 0 until data.length()) {
                            try {
                                val json = data.getJSONObject(i)
                                LoggerImpl.dL(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : $json")
                                map[json.getString("idp_user_id")] = json.getLong("player_id")
                            } catch (e: Exception) {
                                LoggerImpl.wL(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : $data")
                                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                            }
                        }
                    } else {
                        LoggerImpl.w("ResponseProviderFriendsList  data NULL ......")
                    }
                } catch (e: Exception) {
                    val msg = "ResponseProviderFriendsList Exception: $e\n${it.response}"
                    LoggerImpl.wL(msg)
                    LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: $e")
                    // Only an exception outside the per-entry parsing reaches here; it changes the
                    // result to -8 AuthV4InvalidResponseData, yet the entries already put in the
                    // map are still delivered.
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid ProviderFriendsList data: $msg")
                } finally {
                    LoggerImpl.d(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: $map")
                }
            }
            callback(apiResult, it, map)
        }
    }

    /** 약관 정책 조회 */
    internal fun getPolicy(playerInfo: AuthV4.PlayerInfo, policyType: String, callback: (ResultAPI, GetPolicy) -> Unit) {
        Protocol<GetPolicy>().apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_policy_type, policyType)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getPolicy Exception: $e")
            }
        }.request {
            // The policy content stays on the returned GetPolicy; only the result code is mapped
            // here.
            callback(it.response.toResultAPI(), it)
        }
    }

    /** 사용 가능한 Idp 목록 조회 */
    internal suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> {
        val p = Protocol<Idp>().apply {
            val did = HiveLifecycle.did
            // The stored agreement data is read from Property on each call; a missing or blank
            // value, or text that is not a JSON array, is sent as JSONObject.NULL rather than
            // failing the request. addSetInfo, agreementDetermineBasePlayer, getAgreement and
            // integration repeat the same parse-and-fallback.
            val agreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
            val json: JSONArray? = try {
                agreedDataString?.let { if (it.isNotBlank()) JSONArray(it) else null }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                null
            }

            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_agreement, json ?: JSONObject.NULL)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] idp Exception: $e")
            }
        }.request() as Idp

        val list = ArrayList<AuthV4.ProviderType>()
        // Only the response's own success flag gates the list, while the returned ResultAPI is
        // mapped separately, so callers should test the result before trusting an empty list.
        if (p.response.isSuccess) {
            p.response.data?.let { data ->
                for (i in 0 until data.length()) {
                    try {
                        val idpId = data.getJSONObject(i).getString("idp_id")
                        // Provider ids that ProviderType does not recognise are skipped silently,
                        // and an entry without idp_id is only logged; the list keeps the server's
                        // order.
                        AuthV4.ProviderType.getProviderType(idpId)?.let { providerType ->
                            list.add(providerType)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : $data")
                    }
                }
            }
        }
        // The mapped result, the raw protocol and the filtered provider list are returned
        // together.
        return Triple(p.response.toResultAPI(), p, list)
    }

    /** 인가 코드로 OAuth 토큰 발급 */
    internal suspend fun oauthToken(code: String?, verifier: String?): OauthToken.OauthTokenResponse {
        val did = HiveLifecycle.did
        val primaryClientId = Configuration.primaryClientId
        // setParam is called without a try block here, so an exception while building the request
        // propagates to the suspending caller instead of being logged.
        val p = Protocol<OauthToken>().apply {
            // Automatic OAuth token refresh is turned off for this request.
            setAutoRefreshOauthToken(false)
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_grant_type, "authorization_code")
            setParam(KEY_idp_code, code)
            setParam(KEY_code_verifier, verifier)
            setParam(KEY_did, did)
            setParam(KEY_client_id, primaryClientId)
        }.request() as OauthToken
        // The raw response is returned without mapping to ResultAPI; callers read the token fields
        // and the result from it directly.
        return p.response
    }

    /** 플레이어 삭제 */
    internal fun playerDelete(playerInfo: AuthV4.PlayerInfo, callback: (ResultAPI, PlayerDelete) -> Unit) {
        // No try block surrounds these parameters, so a failure while setting them propagates to
        // the caller instead of being logged.
        Protocol<PlayerDelete>().apply {
            setParam(KEY_appid, Configuration.appId)
            setParam(KEY_did, HiveLifecycle.did)
            setParam(KEY_player_id, playerInfo.playerId)
            setHeader(KEY_Authorization, playerInfo.playerToken)
            setOauthToken(AuthV4Account)
        }.request {
            callback(it.response.toResultAPI(), it)
        }
    }

    /** 계정 충돌 시 사용할 플레이어 선택 */
    internal fun selectIdp(
        playerInfo: AuthV4.PlayerInfo,
        conflictPlayer: AuthV4.PlayerInfo,
        providerInfo: AuthV4.ProviderInfo,
        callback: (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit
    ) {
        Protocol<SelectIdp>().apply {
            val did = HiveLifecycle.did
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(KEY_idp_id, providerInfo.providerName)
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                // The nested player object pairs the conflicting player's id with the same
                // provider id and user id as the top-level fields, while the top-level player_id
                // is the current player.
                val player = JSONObject()
                player.put(KEY_player_id, conflictPlayer.playerId)
                player.put(KEY_idp_id, providerInfo.providerName)
                player.put(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player, player)
                setHeader(KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] selectIdp Exception: $e")
            }
        }.request {
            // The callback hands back the playerInfo it was given, unchanged; updating it from the
            // response is the caller's work.
            callback(it.response.toResultAPI(), it, playerInfo)
        }
    }

    @Suppress("unused")
    internal object ProfileApi {
        /**
         * 프로필 조회 : 파라메터의 플레이어ID 목록에 대한 프로필을 조회한다.
         */
        internal fun getPlayer(playerIdList: ArrayList<Long>, callback: (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit
        ) {
            Protocol<GetPlayer>().apply {
                val array = JSONArray()
                try {
                    // Each id is put as a JSON number; the surrounding try only prints a stack
                    // trace, and the array is sent even if partly filled.
                    for (pid in playerIdList) {
                        array.put(pid)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_player_id, array)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] getPlayer Exception: $e")
                }
            }.request {
                var item:ArrayList<AuthV4.ProfileInfo>? = null
                // item stays null when the response fails and becomes an empty list on success
                // with no data, so callers can tell the two apart.
                if (it.response.isSuccess) {
                    item = ArrayList()
                    it.response.data?.let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            val account = AuthV4.ProfileInfo()
                            try {
                                // An entry without player_id throws and is skipped; missing
                                // profile_name or profile_img become empty strings through
                                // optString.
                                jsonArray.getJSONObject(i).let { json ->
                                    account.playerId = json.getLong("player_id")
                                    account.playerName = json.optString("profile_name")
                                    account.playerImageUrl = json.optString("profile_img")
                                    item.add(account)
                                }
                            } catch (e: Exception) {
                                LoggerImpl.w("invalid profile info. : $jsonArray")
                            }
                        }
                    }
                }

                // The result comes from the shared mapper, so a response whose isSuccess flag is
                // false still yields its own ResultAPI alongside a null item.
                callback(it.response.toResultAPI(), item)
            }
        }

        /**
         * 프로필 업로드
         */
        internal fun upload(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageUrl: String,
            profileName: String,
            callback: (ResultAPI, Upload) -> Unit
        ) {
            // Sends an image URL with the profile name; uploadFile below sends the image bytes
            // instead.
            Protocol<Upload>().apply {
                val advertisingDid = HiveLifecycle.did
                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, advertisingDid)
                    setParam(HiveKeys.KEY_sdk_version, "4.26.7.0")
                    setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
                    setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
                    setParam(HiveKeys.KEY_os, Platform.platform)
                    setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setParam(HiveKeys.KEY_idp_id, providerName)

                    setParam(HiveKeys.KEY_profile_img, profileImageUrl)
                    setParam(HiveKeys.KEY_profile_name, profileName)

                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] upload Exception: $e")
                }
            }.request {
                callback(it.response.toResultAPI(), it)
            }
        }

        /**
         * 프로필 이미지 파일 업로드
         */
        internal fun uploadFile(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageData: ByteArray,
            profileName: String,
            callback: (ResultAPI, UploadFile) -> Unit
        ) {
            Protocol<UploadFile>().apply {
                val advertisingDid = HiveLifecycle.did
                // Android Base64 with the CRLF flag keeps line wrapping and ends each line with
                // CRLF, so the encoded string contains line breaks; it is computed before the try
                // block, so an encoding failure is not caught here.
                val encodeToString = Base64.encodeToString(profileImageData, Base64.CRLF)
                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, advertisingDid)
                    setParam(HiveKeys.KEY_sdk_version, "4.26.7.0")
                    setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
                    setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
                    setParam(HiveKeys.KEY_os, Platform.platform)
                    setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setParam(HiveKeys.KEY_idp_id, providerName)

                    setParam(HiveKeys.KEY_image_data, encodeToString)
                    setParam(HiveKeys.KEY_profile_name, profileName)

                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[ProfileNetwork] uploadFile Exception: $e")
                }
            }.request {
                callback(it.response.toResultAPI(), it)
            }
        }
    }

    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * 프로비전 관련 모음
     */
    @Suppress("unused")
    internal object Provision {
        /** 유저의 유입경로에 대해 Hive에 전달하는 API(AddDownload) */
        internal fun addDownload(): Protocol<AddDownload> {
            // Only builds the protocol; the caller must call request on the returned object for
            // anything to be sent.
            return Protocol<AddDownload>().apply {
                val advertisingDid = HiveLifecycle.did
                val referrer = AnalyticsReferrerSender.referrer
                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, advertisingDid)
                    setParam(KEY_app_version, Android.appVersion)
                    // app_version_display carries the same appVersion value as app_version.
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, Android.getOSVersionCode())
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_language, Android.language)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                    setParam(KEY_referrer, referrer)
                    // Module versions combine the SDK version string, interface version, build
                    // time and track with whatever ModuleChecker adds to the same object.
                    val moduleVersion = JSONObject().apply {
                        put(HiveKeys.KEY_hivev4, "4.26.7.0")
                        put(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
                        put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                        put(HiveKeys.KEY_track, Configuration.trackVersion)
                        ModuleChecker.includeJsonDataHiveModuleVersionInfo(this)
                    }
                    setParam(KEY_module_version, moduleVersion)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] addDownload Exception: $e")
                }
            }
        }

        /**
         * 플레이어의 약관 동의 정보 전송 (AddSetInfo)
         */
        internal suspend fun addSetInfo(playerInfo: AuthV4.PlayerInfo): ResultAPI =
            Protocol<AddSetInfo>().apply {
                // Only the mapped ResultAPI comes back; the protocol object is dropped, so callers
                // cannot read other response fields. No Authorization header is set on this
                // request.
                val setInfoAdvertisingDid = HiveLifecycle.did
                val json: JSONArray?
                val agreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

                json = try {
                    agreedDataString?.let { if (it.isNotBlank()) JSONArray(it) else null }
                } catch (e: Exception) {
                    LoggerImpl.w("agreed data parse exception: $e")
                    null
                }

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, setInfoAdvertisingDid)
                    setParam(KEY_player_id, playerInfo.playerId)

                    // device and download are sent as explicit JSON nulls rather than left out.
                    setParam(KEY_device, JSONObject.NULL)
                    setParam(KEY_download, JSONObject.NULL)
                    setParam(KEY_agreement, json ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] addSetInfo Exception: $e")
                }
            }.request().let {
                (it as AddSetInfo).response.toResultAPI()
            }

        /** 플레이어 기준 약관 동의 정보 요청 (AgreementDetermineBasePlayer) */
        internal suspend fun agreementDetermineBasePlayer(playerInfo: AuthV4.PlayerInfo):Pair<ResultAPI, AgreementDetermineBasePlayer> {
            // Same agreement payload as addSetInfo, but authenticated with the player's token and
            // returning the protocol alongside the result.
            val p = Protocol<AgreementDetermineBasePlayer>().apply {
                val did = HiveLifecycle.did

                val json: JSONArray?
                val agreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

                json = try {
                    agreedDataString?.let { if (it.isNotBlank()) JSONArray(it) else null }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer agreed data parse exception: $e")
                    null
                }

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)

                    setParam(KEY_agreement, json ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

                    setParam(KEY_player_id, playerInfo.playerId)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer Exception: $e")
                }
            }.request()

            return Pair((p as AgreementDetermineBasePlayer).response.toResultAPI(), p)
        }

        /**
         * 약관 데이터를 요청한다. (GetAgreement)
         */
        internal suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val p = Protocol<GetAgreement>().apply {
                val did = HiveLifecycle.did

                val json: JSONArray?
                val agreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")

                json = try {
                    agreedDataString?.let { if (it.isNotBlank()) JSONArray(it) else null }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAgreement agreed data parse exception: $e")
                    null
                }

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)

                    // is_exist_mdn is computed from internalGetMobileDeviceNumber while mdn is
                    // taken from the mobileDeviceNumber property; the two are read separately.
                    val isExistMDN = !Android.internalGetMobileDeviceNumber().isNullOrBlank()
                    setParam(KEY_is_exist_mdn, isExistMDN)
                    setParam(KEY_mdn, Android.mobileDeviceNumber)

                    setParam(KEY_agreement, json ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAgreement Exception: $e")
                }
            }.request() as GetAgreement

            var apiResult = p.response.toResultAPI()
            var list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()

            // Maintenance entries are parsed only on success; a parse failure switches the result
            // to -8 AuthV4InvalidResponseData and leaves the list empty.
            if (apiResult.isSuccess) {
                try {
                    p.response.maintenanceInfoJsonArray?.let { array ->
                        list = p.response.getMaintenanceInfoList(array)
                    }
                } catch (e: Exception) {
                    val msg = "[AuthV4Network] getAgreement response Exception: $e, \n${p.response}"
                    LoggerImpl.wL(msg)
                    LoggerImpl.wR("[AuthV4Network] getAgreement response Exception: $e")
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetAgreement data: $msg")
                }
            }
            return Triple(apiResult, p, list)
        }

        /**
         * 차단 국가 데이터를 요청한다. (GetBlockedCountry)
         */
        internal suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val p = Protocol<GetBlockedCountry>().apply {
                val t = System.currentTimeMillis()
                // getOffset includes any daylight-saving shift in effect at the current instant.
                val timeValue = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                // timestamp is epoch time shifted by the zone offset; with a +9 hour zone the
                // offset is 32,400,000 ms, sent below as 32400 seconds, and the timestamp is
                // shifted by the same 32400 seconds after the division.
                val timestamp = t + timeValue

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)

                    setParam(KEY_timestamp, timestamp / 1000) // milliseconds to seconds
                    setParam(KEY_timezone_offset, timeValue / 1000) // milliseconds to seconds

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
                }
            }.request() as GetBlockedCountry


            var apiResult = p.response.toResultAPI()
            var list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()

            // Same rule as getAgreement: on success the maintenance entries are read, and a read
            // failure yields -8 with an empty list.
            if (apiResult.isSuccess) {
                try {
                    p.response.maintenanceInfoJSONArray?.let { array ->
                        list = p.response.getMaintenanceInfoList(array)
                    }
                } catch (e: Exception) {
                    val msg = "ResponseProvisionGetBlockedCountry Exception: $e, \n${p.response}"
                    LoggerImpl.wL(msg)
                    LoggerImpl.wR("ResponseProvisionGetBlockedCountry Exception: $e")
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetBlockedCountry data: $msg")
                }
            }

            return Triple(apiResult, p, list)
        }
        /** Maintenance Data 요청 (GetMaintenance) */
        internal fun getMaintenance(callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            // Callback-based version of the provisioning pattern; the timestamp and offset are
            // computed as in getBlockedCountry.
            Protocol<GetMaintenance>().apply {
                val did = HiveLifecycle.did

                val t = System.currentTimeMillis()
                val timeValue = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                val timestamp = t + timeValue

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_did, did)
                    setParam(KEY_server_id, ConfigurationImpl.serverId)
                    setParam(KEY_country, Android.country)
                    setParam(KEY_language, Android.language)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                    setParam(KEY_timestamp, timestamp / 1000) // milliseconds to seconds
                    setParam(KEY_timezone_offset, timeValue / 1000) // milliseconds to seconds

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
                }
            }.request {
                // The callback always receives a list, empty when the call failed or the entries
                // could not be read.
                var apiResult = it.response.toResultAPI()
                var list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()

                if (apiResult.isSuccess) {
                    try {
                        it.response.maintenanceInfoJSONArray?.let { array ->
                            list = it.response.getMaintenanceInfoList(array)
                        }
                    } catch (e: Exception) {
                        val msg = "ResponseProvisionMaintenance Exception: $e, \n$this"
                        LoggerImpl.w(msg)
                        apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid Maintenance data: $msg")
                    }
                }

                callback(apiResult, it, list)
            }
        }

        /** 프로비전에서 받아온 META DATA 를 IO 스레드에서 요청하고 결과를 콜백으로 전달한다. */
        fun getMetadataInitInteraction(forceReload: Boolean = false, callback: (ResultAPI, MetadataInitInteraction) -> Unit) {
            // Runs the suspending overload in a detached IO coroutine and drops its maintenance
            // list; the callback is invoked on that IO coroutine.
            CoroutineScope(ioDispatcher).launch {
                val (apiResult, metadata, _) = getMetadataInitInteraction(forceReload)
                callback(apiResult, metadata)
            }
        }

        /** 프로비전에서 받아온 META DATA */
        internal suspend fun getMetadataInitInteraction(forceReload: Boolean = false): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val p = Protocol<MetadataInitInteraction>().apply {
                val t = System.currentTimeMillis()
                val timeValue = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                val timestamp = t + timeValue

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_sdk_version, "4.26.7.0")
                    setParam(KEY_country, Android.country)
                    setParam(KEY_device_country, Android.country)
                    setParam(KEY_os_version,  Android.getOSVersion())
                    setParam(KEY_timestamp, timestamp / 1000) // milliseconds to seconds
                    setParam(KEY_timezone_offset, timeValue / 1000) // milliseconds to seconds
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    // game_language here comes from Configuration.gameLanguage, while the other
                    // calls in this object use ConfigurationImpl.hiveLanguage.
                    setParam(KEY_game_language, Configuration.gameLanguage)

                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getMetadataInitInteraction Exception: $e")
                }
            }.request() as MetadataInitInteraction

            var apiResult = p.response.toResultAPI()
            var list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
            // The offline fallback applies only when the network call could not connect, offline
            // mode is on and forceReload is false. For example, with forceReload true and no
            // connection the network failure result is returned even if cached metadata exists.
            if (p.response.result.code == Result.Code.NotConnected && Configuration.isOfflineMode && forceReload.not()) {
                // 오프라인모드 && 강제 지연로드 아닌경우
                runCatching {
                    // Reads the metadata saved by an earlier successful call; if the key is absent
                    // nothing changes, and if the text is not valid JSON runCatching swallows the
                    // error, so the network failure result stands.
                    Property.INSTANCE.getValue("authv4.provision_metadata")?.let { metaData ->
                        // 장애가 발생된 상태에서, 이전 로컬 정보가 존재할때 로딩
                        val json = JSONObject(metaData)
                        LoggerImpl.d("[AuthV4Network] getMetadataInitInteraction Activate Offline Mode.")
                        // The failure result is replaced with a default ResultAPI and the cached
                        // JSON is placed in the response, so the success block below processes it
                        // as if it had just arrived.
                        apiResult = ResultAPI()
                        p.response.data = json
                    }
                }
            }


            // On success, maintenance info is read and the metadata object is cached; a failure in
            // either step turns the result into -8 AuthV4InvalidResponseData.
            if (apiResult.isSuccess) {
                try {
                    p.response.maintenanceInfoJSONArray?.let { array ->
                        list = p.response.getMaintenanceInfoList(array)
                    }


                    // The object is saved as text under the Property key read by the offline
                    // fallback above, and also set as Configuration.metaData.
                    p.response.dataJSONObject?.let { obj ->
                        Property.INSTANCE.setValue("authv4.provision_metadata", obj.toString())
                        // The property is set before writeProperties so the write includes the new
                        // value.
                        Property.INSTANCE.writeProperties()
                        Configuration.metaData = obj
                    }


                } catch (e: Exception) {
                    val msg = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${p.response}"
                    LoggerImpl.wL(msg)
                    LoggerImpl.wR("ResponseProvisionGetMetaData maintenance Exception: $e")
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetMetaData data: $msg")
                }
            }

            return Triple(apiResult, p, list)
        }

        /** 프로비전 Integration API를 통해 얻어지는 Data를 가져온다. */
        internal suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val p = Protocol<Integration>().apply {
                val did = HiveLifecycle.did
                // 타임존
                val timezoneOffset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())

                val sdkVersionInt = Android.getOSVersionCode()

                // The flag is stored as a string with "false" as its default; when it reads true,
                // the agreement is sent as JSON null instead of the stored agreement data.
                val isSentBeforeLogin = Property.INSTANCE.getValue("authv4.agreement_is_sent_before_login", "false").toBoolean()

                val json: JSONArray?
                if(!isSentBeforeLogin){
                    val agreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                    json = try {
                        agreedDataString?.let { if (it.isNotBlank()) JSONArray(it) else null }
                    } catch (e: Exception) {
                        LoggerImpl.w("agreed data parse exception: $e")
                        null
                    }
                }else{
                    json = null
                }


                val referrer = AnalyticsReferrerSender.referrer
                // The download block is built only when AuthV4Verifier.checkDownload(false)
                // returns true; otherwise, or if building it throws, download is sent as JSON
                // null.
                val download = if (AuthV4Verifier.checkDownload(false)) {
                    try {
                        JSONObject().apply {
                            put(HiveKeys.KEY_referrer, referrer)
                            put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting())
                            put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)
                            val moduleVersion = JSONObject().apply {
                                put(HiveKeys.KEY_hivev4, "4.26.7.0")
                                put(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
                                put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                                put(HiveKeys.KEY_track, Configuration.trackVersion)
                                ModuleChecker.includeJsonDataHiveModuleVersionInfo(this)
                            }
                            put(HiveKeys.KEY_module_version, moduleVersion)
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                        null
                    }
                } else {
                    null
                }

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    setParam(KEY_did, did)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_sdk_version, "4.26.7.0")
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version,  Android.getOSVersion())
                    // An API level of 0 is sent as JSON null rather than as the number 0.
                    setParam(KEY_os_api_level, if(sdkVersionInt == 0) JSONObject.NULL else sdkVersionInt)
                    setParam(KEY_device_model, Android.deviceModel)
                    setParam(KEY_advertising_id, Android.advertisingId)
                    setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                    setParam(KEY_android_id, Android.androidId)
                    setParam(KEY_mdn, Android.mobileDeviceNumber)

                    // Offset in seconds; for example -18,000,000 ms becomes -18000.
                    setParam(KEY_timezone_offset, timezoneOffset / 1000) // milliseconds to seconds

                    setParam(KEY_agreement, json ?: JSONObject.NULL)
                    setParam(KEY_download, download ?: JSONObject.NULL)

                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                    setParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] integration Exception: $e")
                }
            }.request() as Integration

            var apiResult = p.response.toResultAPI()
            var list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
            // Same offline fallback as getMetadataInitInteraction but with no forceReload switch,
            // reading the integration cache key instead of the metadata one.
            if (p.response.result.code == Result.Code.NotConnected && Configuration.isOfflineMode) {
                // 오프라인
                runCatching {
                    Property.INSTANCE.getValue("authv4.provision_integration_data")?.let { provisionIntegrationData ->
                        // 장애가 발생된 상태에서, 이전 로컬 정보가 존재할때 로딩
                        val json = JSONObject(provisionIntegrationData)
                        LoggerImpl.d("[AuthV4Network] integration Activate Offline Mode.")
                        apiResult = ResultAPI()
                        p.response.data = json
                    }
                }
            }
            if (apiResult.isSuccess) {
                try {
                    p.response.maintenanceInfoJSONArray?.let { array ->
                        list = p.response.getMaintenanceInfoList(array)
                    }
                    // The whole data object is cached for the offline fallback above;
                    // Configuration.metaData is not touched here.
                    p.response.dataJSONObject?.let { obj ->
                        Property.INSTANCE.setValue("authv4.provision_integration_data", obj.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } catch (e: Exception) {
                    val msg = "[AuthV4Network] integration response Exception: $e, \n${p.response}"
                    LoggerImpl.wL(msg)
                    LoggerImpl.wR("[AuthV4Network] integration response Exception: $e")
                    apiResult = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid integration data: $msg")
                }
            }

            return Triple(apiResult, p, list)
        }

        /**
         * Sends the settlement notice for one type and records success, so each type is sent only
         * until it first succeeds.
         */
        internal fun noticePopupSettleBill(noticeType: Int): ResultAPI {
           // Values outside 1..4 return a default ResultAPI without any request; for example
           // noticeType 5 is logged and nothing is sent.
           if(!(1 <= noticeType && noticeType <= 4)){
               LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, out of range value(noticeType:$noticeType")
               return ResultAPI()
           }

            // getValue cannot throw here because the range check above guarantees the key exists.
            if(AuthV4Network.noticePopupSettleBillReqResult.getValue(noticeType)) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, already requested(noticeType:$noticeType")
                return ResultAPI()
            }

            val p = Protocol<NoticePopupSettleBill>().apply {
                // Network retry is turned off for this request; a failure leaves the flag false,
                // so the next call for the same type tries again.
                setRetryNetwork(false)

                // The saved player is used when present; without one, player_id is sent as 0.
                val playerInfo = AuthV4Account.readPlayerInfo()
                // A null or empty did is replaced with the string "0".
                val did = if(HiveLifecycle.did.isNullOrEmpty().not()) HiveLifecycle.did else "0"
                val t = System.currentTimeMillis()
                val timeValue = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                val timestamp = t + timeValue

                try {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                    if(playerInfo == null){
                        setParam(KEY_player_id, 0)
                    }else{
                        setParam(KEY_player_id, playerInfo.playerId)
                    }
                    setParam(KEY_did, did)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(KEY_notice_type, noticeType)

                    setParam(KEY_sdk_version, "4.26.7.0")
                    setParam(KEY_interface_version, Configuration.interfaceVersion)
                    setParam(KEY_app_version, Android.appVersion)
                    setParam(KEY_app_version_display, Android.appVersion)
                    setParam(KEY_server_id, ConfigurationImpl.serverId)

                    setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                    setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(KEY_timestamp, timestamp / 1000) // milliseconds to seconds
                    setParam(KEY_timezone_offset, timeValue / 1000) // milliseconds to seconds

                    setParam(KEY_analytics_id, Configuration.analyticsId)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] noticePopupSettleBill Exception: $e")
                }
            }.request() as NoticePopupSettleBill

            val apiResult = p.response.toResultAPI()
            // Only a successful result marks the type; the value is written into the shared map
            // from whatever thread runs this call.
            if(apiResult.isSuccess){
                AuthV4Network.noticePopupSettleBillReqResult[noticeType] = true
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, noticeType($noticeType) set true")
            }

            return apiResult
        }
    }

    /**
     * Turns a provisioning maintenance array into info objects; non-object items and entries that
     * throw while being read are skipped, so the list can be shorter than the array.
     */
    internal fun ProvisionResponse.getMaintenanceInfoList(
        maintenanceInfoJSONArray: JSONArray
    ): ArrayList<AuthV4.AuthV4MaintenanceInfo> {

        val list = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()

        for (i in 0 until maintenanceInfoJSONArray.length()) {
            maintenanceInfoJSONArray.optJSONObject(i)?.let { obj ->
                try {
                    // optInt and optString supply 0 and "" for absent fields, so an entry like
                    // {"title":"T"} still produces an item with type 0 and empty message, button,
                    // url and dates.
                    val type = obj.optInt("type")
                    val title = obj.optString("title")
                    val message = obj.optString("message")
                    val button = obj.optString("button")
                    // An unknown or absent action code falls back to DONE.
                    val action = AuthV4.AuthV4MaintenanceActionType.findValue(obj.optInt("action"))?: AuthV4.AuthV4MaintenanceActionType.DONE
                    val url = obj.optString("url")
                    val remainingTime = obj.optInt("remaining_time")
                    val startDate = obj.optString("start_date")
                    val endDate = obj.optString("end_date")
                    // An explicit JSON null and a missing key both give null; a value that is not
                    // an array also gives null through optJSONArray.
                    val buttonList: JSONArray? = if (obj.isNull("button_list")) {
                        null
                    } else {
                        obj.optJSONArray("button_list")
                    }

                    // An empty or absent button list uses the constructor without extra buttons.
                    if (buttonList != null && buttonList.length() >= 1) {
                        val extraButton: ArrayList<AuthV4.AuthV4MaintenanceExtraButton> = arrayListOf()
                        for (j in 0 until buttonList.length()) {
                            // getJSONObject throws when an element is not an object; the outer try
                            // catches it and drops the whole maintenance entry, not just that
                            // button.
                            buttonList.getJSONObject(j)?.let {
                                extraButton.add(
                                    AuthV4.AuthV4MaintenanceExtraButton(
                                        AuthV4.AuthV4MaintenanceActionType.findValue(it.optInt("action"))?: AuthV4.AuthV4MaintenanceActionType.DONE,
                                        it.optString("url"),
                                        it.optString("button")
                                    )
                                )
                            }
                        }

                        list.add(
                            AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate, extraButton)
                        )
                    } else {
                        list.add(
                            AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate)
                        )
                    }

                } catch (e: Exception) {
                    LoggerImpl.w("ResponseProvisionMaintenance data exception: $e")
                }
            }
        }

        return list
    }

    /**
     * When the response holds no blacklist data, the listener gets ResultAPI() and null at once.
     * Otherwise a BLACKLIST dialog model is built and shown on HiveActivity.recentActivity, and
     * the listener receives the given resultApi and the blacklist info only when the dialog calls
     * its completion lambda.
     */
    internal fun AuthV4Response.showBlacklistDialog(resultApi: ResultAPI, listener: AuthV4.AuthV4MaintenanceListener) {
        val blacklistInfo: AuthV4.AuthV4MaintenanceInfo? = getBlacklistData() // 블랙리스트 여부를 확인하고 있다면 블랙리스트 데이터 가져온다.
        if (blacklistInfo == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
            return
        }

        // blockHtmlMsg of the receiving response is passed along with the info.
        val maintenanceModel = AuthV4Impl.getMaintenanceModel(blacklistInfo, blockHtmlMsg, MaintenanceDialog.MaintenanceDialogType.BLACKLIST)

        HiveUiActivity.launch(HiveActivity.recentActivity) { activity ->
            MaintenanceDialog(activity, maintenanceModel, blacklistInfo) {
                listener.onAuthV4Maintenance(resultApi, blacklistInfo)
            }.show()
        }
    }

    /** 블랙리스트 조회 API */
    internal fun blacklist(playerInfo: AuthV4.PlayerInfo?, callback: (ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?) -> Unit) {
        Protocol<Blacklist>().apply {
            val did = HiveLifecycle.did
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.26.7.0")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.deviceModel)
                setParam(KEY_country, Android.country)
                setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                // Without playerInfo the request goes out with device data only: no player_id,
                // Authorization header or OAuth token.
                if (playerInfo != null) {
                    setParam(KEY_player_id, playerInfo.playerId)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] blacklist Exception: $e")
            }
        }.request {
            // getBlacklistData is evaluated even when the call failed; it yields null whenever
            // setBlacklistData() returns false.
            val blacklistInfo = it.response.getBlacklistData()
            callback(it.response.toResultAPI(), it, blacklistInfo)
        }
    }

    internal fun AuthV4Response.getBlacklistData(): AuthV4.AuthV4MaintenanceInfo? {
        // The block fields below are read only when setBlacklistData() returns true.
        if (setBlacklistData()) {
            // An unknown action code falls back to EXIT here, unlike the DONE fallback in
            // getMaintenanceInfoList; start and end dates are always empty strings.
            return AuthV4.AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                AuthV4.AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4.AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        }
        return null
    }


    /**
     * ResultAPI 생성
     */
    internal fun AuthV4Response.toResultAPI(): ResultAPI {
        // All four toResultAPI extensions pass the transport result, server code and message to
        // the same private mapper, so every response type follows one code table.
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun ProvisionResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun ProfileApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    internal fun Membership.MembershipResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    // 서버 결과 코드를 천 단위 그룹별로 ResultAPI 로 변환한다.
    private fun toResultAPI(coreResult: Result, resultCode: Int, resultMsg: String): ResultAPI {
        // A transport failure wins over any server code: the result is -5 AuthV4NetworkError with
        // the transport message, and resultCode is not looked at.
        return if (coreResult.isFailure) {
            ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, coreResult.message)
        } else {
            // The server message and code are combined; for example "ok" with 1002 becomes
            // "ok(1002)".
            val resultMessage = "$resultMsg($resultCode)"

            val result: Int
            val code: ResultAPI.Code
            // Integer division picks the group: 2403 / 1000 = 2. Kotlin division truncates toward
            // zero, so a negative code such as -5 gives group 0 and, not being 0 itself, maps to
            // -8 AuthV4ServerResponseError; 12000 gives group 12 and falls to the final else.
            when (resultCode / 1000) {
                0 -> if (resultCode == 0) {
                    result = 0
                    code = ResultAPI.Code.Success
                } else {
                    result = -8
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
                // In the 1000s, 1002 is a player conflict with result -11, 1006 maps to
                // AuthV4SignOutNotAllowGuestLogout, and every other code, such as 1001, maps to
                // result 20 AuthV4AlreadyAuthorized.
                1 -> when (resultCode) {
                    1002 -> {
                        result = -11
                        code = ResultAPI.Code.AuthV4ConflictPlayer
                    }
                    1006 -> {
                        result = -8
                        code = ResultAPI.Code.AuthV4SignOutNotAllowGuestLogout
                    }
                    else -> {
                        result = 20
                        code = ResultAPI.Code.AuthV4AlreadyAuthorized
                    }
                }
                // Several 2000s codes carry result 0: 2004 gives Success, 2100
                // RealNameVerification and 2300 RefundUser. Any 2000s code not listed, such as
                // 2001, maps to -12 AuthV4UserInBlacklist.
                2 -> when (resultCode) {
                    2004 -> {
                        result = 0
                        code = ResultAPI.Code.Success
                    }
                    2100 -> {
                        result = 0
                        code = ResultAPI.Code.RealNameVerification
                    }
                    2300 -> {
                        result = 0
                        code = ResultAPI.Code.RefundUser
                    }
                    // Both branches map to AuthV4InvalidParam but with different numbers: 2400 and
                    // 2403 give -13, while 2401, 2402, 2404 and 2405 give -1.
                    2400, 2403 -> {
                        result = -13
                        code = ResultAPI.Code.AuthV4InvalidParam
                    }
                    2401, 2402, 2404, 2405 -> {
                        result = -1
                        code = ResultAPI.Code.AuthV4InvalidParam
                    }
                    else -> {
                        result = -12
                        code = ResultAPI.Code.AuthV4UserInBlacklist
                    }
                }
                // Only 4002 is singled out in the 4000s, as -1 AuthV4InvalidCertification; the
                // rest are generic server errors.
                4 -> if (resultCode == 4002) {
                    result = -1
                    code = ResultAPI.Code.AuthV4InvalidCertification
                } else {
                    result = -8
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
                // 6003 gets its own code, AuthV4ServiceShutdown, still with result -8.
                6 -> {
                    if (resultCode == 6003) {
                        result = -8
                        code = ResultAPI.Code.AuthV4ServiceShutdown
                    } else {
                        result = -8
                        code = ResultAPI.Code.AuthV4ServerResponseError
                    }
                }
                // Every 7000s code, for example 7001, is treated as an invalid session with result
                // -9.
                7 -> {
                    result = -9
                    code = ResultAPI.Code.AuthV4InvalidSession
                }
                // 8005 here and 9001 below count as Success with result 0; other codes in those
                // groups are generic server errors.
                8 -> if (resultCode == 8005) {
                    result = 0
                    code = ResultAPI.Code.Success
                } else {
                    result = -8
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
                9 -> {
                    if (resultCode == 9001) {
                        result = 0
                        code = ResultAPI.Code.Success
                    } else {
                        result = -8
                        code = ResultAPI.Code.AuthV4ServerResponseError
                    }
                }
                else -> {
                    // Groups 3 and 5 and every group from 10 up have no entries and become generic
                    // server errors.
                    result = -8
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
            }

            // The message keeps the raw server code even when the code maps to Success.
            ResultAPI(result, code, resultMessage)
        }
    }

}
