/*
 * Signs a player in through an identity provider by building one SignInIdp request from app,
 * device, provider, player and PKCE values, sending it, and turning a successful response into an
 * AuthV4.PlayerInfo. The code verifier is made before the request and kept until the returned
 * authorization code is exchanged through oauthToken, so both calls must use the same pair. The
 * callback runs at the end with the result, the raw response, the player and the refresh token.
 * The player is non-null only when both the sign-in and the token exchange succeed.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AuthV4Network.signInIdp(
    provider: AuthV4ProviderAdapter,
    player: String,
    callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?, String?) -> Unit
) {
    val request = Protocol<SignInIdp>()
    val did = HiveLifecycle.did
    // A blank stored value counts as absent, so no agreement array is parsed for it.
    val agreeInfo = Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.takeIf { it.isNotBlank() }
    // Malformed agreement JSON is only logged, and null here makes the request send
    // JSONObject.NULL for the agreement key.
    val agreedInfo = try {
        if (agreeInfo != null) {
            JSONArray(agreeInfo)
        } else {
            null
        }
    } catch (e: Exception) {
        LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        null
    }
    // Only the challenge goes into this request; the verifier stays local until oauthToken needs
    // it to prove the same caller started the flow.
    val codeVerifier = Crypto.generateCodeVerifier()
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

    // Any non-cancellation failure while setting parameters is logged, and the request is still
    // sent with the parameters set up to that point.
    try {
        request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
        request.setParam(HiveKeys.KEY_did, did)
        request.setParam(HiveKeys.KEY_sdk_version, "4.26.7.0")
        request.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
        request.setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
        request.setParam(HiveKeys.KEY_os, Platform.getPlatform())
        request.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        request.setParam(HiveKeys.KEY_country, Android.getCountry())
        request.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())

        // provider param.
        request.setParam(HiveKeys.KEY_idp_id, provider.getIdpType().getValue())
        request.setParam(HiveKeys.KEY_idp_user_id, provider.getUserId())
        request.setParam(HiveKeys.KEY_idp_token, provider.getUserToken())
        request.setParam(HiveKeys.KEY_idp_code, provider.getUserCode())
        request.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
        request.setParam(HiveKeys.KEY_agreement, agreedInfo ?: JSONObject.NULL)

        // player id
        request.setParam(HiveKeys.KEY_player, player)

        // backward compatibility - google play services.
        if (provider.getIdpType() == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) {
            // Suspends until the Play Games player id lookup reports back, so the id is in the
            // request before it is sent.
            suspendCancellableCoroutine<Unit> { continuation ->
                val callback = object : AuthV4.Callback<String> {
                    override fun onResult(resultAPI: ResultAPI?, result: String?) {
                        // The Play Games id is added only on success, so a failed lookup leaves
                        // the request without it.
                        if (resultAPI?.isSuccess == true) {
                            request.setParam(HiveKeys.KEY_google_playgames_player_id, result)
                        }
                        // Resumes on success and failure alike; without this the coroutine would
                        // stay suspended and no sign-in request would be sent.
                        continuation.resume(Unit)
                    }
                }

                AuthV4ProviderGooglePlayGames.getPlayerId(callback)
            }
        }

        // email info.
        request.setParam(HiveKeys.KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")

        // PKCE
        request.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        request.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
        request.setParam(HiveKeys.KEY_code_challenge_method, "S256")
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine during the Play Games wait is not swallowed by
        // the generic catch below.
        throw e
    } catch (e: Exception) {
        LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
    }

    val response = request.request() as SignInIdp
    // The result starts as the server's own result and is replaced only if parsing or the token
    // exchange fails.
    var result = response.response.toResultAPI()
    var player: AuthV4.PlayerInfo? = null
    var authorizationToken: String? = null

    // On a failed response, player and authorizationToken stay null and the server's result goes
    // to the callback unchanged.
    if (response.response.isSuccess) {
        player = AuthV4.PlayerInfo()
        try {
            // Missing required fields throw, and the catch at the end of this block turns them
            // into a -8 AuthV4InvalidResponseData result.
            player.playerId = response.response.getData()?.getLong("player_id")
                ?: throw Exception("player id is empty")
            // The player token comes from the response's Authorization header, not from the data
            // body.
            player.playerToken = response.response.getHeader()["Authorization"] as String?
                ?: throw Exception("player token is empty")
            player.did = HiveLifecycle.did ?: ""
            player.isNewUser = response.response.getData()?.optBoolean("is_new_user") ?: false

            val providerUserId = response.response.getData()?.getString("idp_user_id")
                ?: throw Exception("invalid provider user id.")
            val providerId = response.response.getData()?.getString("idp_id")
                ?: throw Exception("invalid provider type.")
            // When no provider type matches this id, the sign-in provider is stored in
            // customProviderInfoData under its raw id string.
            val providerType = AuthV4.ProviderType.getProviderType(providerId)
            val providerEmail = response.response.getData()?.optString("idp_email") ?: ""

            // insert last login provider.
            if (providerType != null) {
                val providerInfo = AuthV4.ProviderInfo(providerType, providerUserId)
                providerInfo.setProviderEmail(providerEmail)
                player.providerInfoData[providerType] = providerInfo
            } else {
                player.customProviderInfoData[providerId] = AuthV4.ProviderInfo(providerId, providerUserId)
            }

            // insert all linked provider.
            val providerList = response.response.getList()
            if (providerList != null) {
                // A bad entry only logs the whole list and skips to the next entry, so one
                // malformed provider does not fail the sign-in.
                for (index in 0 until providerList.length()) {
                    try {
                        val providerInfoObject = providerList.getJSONObject(index)
                        val userId = providerInfoObject.getString("idp_user_id")
                        val idpId = providerInfoObject.getString("idp_id")
                        val linkedProviderType = AuthV4.ProviderType.getProviderType(idpId)

                        // Guest and auto providers are not listed as linked providers.
                        if (linkedProviderType == AuthV4.ProviderType.GUEST ||
                            linkedProviderType == AuthV4.ProviderType.AUTO) {
                            continue
                        }

                        // A blank user id or the value "-1" marks an entry that is skipped.
                        if (userId.isNullOrBlank() || "-1" == userId) {
                            continue
                        }

                        if (linkedProviderType != null) {
                            val providerInfo = AuthV4.ProviderInfo(linkedProviderType, userId)
                            // An entry of the same type replaces the one stored above, so the
                            // sign-in email is set again here to keep it.
                            if (linkedProviderType == providerType) {
                                providerInfo.setProviderEmail(providerEmail)
                            }
                            player.providerInfoData[linkedProviderType] = providerInfo
                        } else if (!idpId.isNullOrBlank()) {
                            player.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, userId)
                        }
                    } catch (_: Exception) {
                        LoggerImpl.w("invalid provider info. : ${providerList.toString(4)}")
                    }
                }
            }

            // get access token.
            val newResult = oauthToken(response.response.authorizationCode, codeVerifier)
            // If the token exchange fails, the player is dropped and its result replaces the
            // successful sign-in result.
            val newResultAPI = newResult.toResultAPI()
            if (newResultAPI.isSuccess) {
                player.accessToken = newResult.accessToken
                authorizationToken = newResult.refreshToken
            } else {
                LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $newResultAPI")
                player = null
                result = newResultAPI
            }
        } catch (e: Exception) {
            // The message holds the exception and the whole response, and is logged and also put
            // into the returned result.
            val exception = "ResponseAuthSignInIdp Exception: $e\n$response"
            LoggerImpl.wL(exception)
            LoggerImpl.wR("ResponseAuthSignInIdp Exception: $e")
            player = null
            result = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4InvalidResponseData,
                "invalid player data. $exception"
            )
        }
    }

    LoggerImpl.d(
        AuthV4.TAG,
        "[Provider ${provider.getIdpType()}] signInIdp done - playerId=${player?.playerId}, " +
                "isNewUser=${player?.isNewUser}, result=$result"
    )

    // authorizationToken holds the refresh token from oauthToken, not the Authorization header
    // value stored as the player token.
    callback.invoke(result, response, player, authorizationToken)
}
