package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.core.HiveTime
import com.galvivo.logger.LoggerImpl

/**
 * AGO 전용 OAuth 토큰 매니저. 토큰은 메모리에만 보관한다.
 *
 * 자체 재로그인 콜백(onRequireAuthentication)은 두지 않는다 —
 * 만료/미로그인 시 실패를 그대로 호출자에게 돌려준다.
 */
object AnimateGoTokenManager {

    // accessToken 만료 임박 마진(초). 이 시간 안쪽이면 refresh 시도
    private const val DEFAULT_MARGIN_SEC = 600

    @Volatile private var userCd: String? = null
    @Volatile private var accessToken: String? = null
    @Volatile private var refreshToken: String? = null
    @Volatile private var accessTokenExpiresAt: Long = 0  // epoch ms

    // refresh 진행 중 도착하는 콜백을 저장 → refresh 완료 후 일괄 응답
    private val mainHandler = Handler(Looper.getMainLooper())
    private val refreshLock = Any()
    private var pendingRefreshCallbacks: MutableList<(ResultAPI, String?) -> Unit>? = null

    /**
     * Every callback is posted to the main looper, even when the answer is already known, so
     * callers always get it asynchronously on the main thread.
     */
    private fun postMain(cb: (ResultAPI, String?) -> Unit, result: ResultAPI, token: String?) {
        mainHandler.post { cb(result, token) }
    }

    private fun refreshRequired(msg: String): ResultAPI =
        ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, msg)

    // ─────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────

    /** 유효한 access token 반환. 만료 임박 시 refresh, refresh_token이 없으면 실패를 반환. */
    fun getAccessToken(callback: (ResultAPI, String?) -> Unit) {
        if (!isAccessTokenExpired()) {
            LoggerImpl.d("[AnimateGoTokenManager] getAccessToken valid accessToken")
            postMain(callback, ResultAPI(), accessToken)
            return
        }

        if (!hasToken() || isRefreshTokenExpired()) {
            // 자체 재로그인을 두지 않는다 — 실패를 그대로 호출자에게 돌려준다.
            LoggerImpl.d("[AnimateGoTokenManager] getAccessToken invalid accessToken")
            postMain(callback, refreshRequired("AGO refresh token expired or missing"), null)
            return
        }

        // refresh 직렬화: 진행 중이면 큐에 추가
        synchronized(refreshLock) {
            // A non-null list means a refresh is in flight. Later callers only queue here, and
            // only the caller that created the list makes the network call.
            val pending = pendingRefreshCallbacks
            if (pending != null) {
                pending.add(callback)
                return
            }
            pendingRefreshCallbacks = mutableListOf(callback)
        }

        val rt = refreshToken ?: ""
        AuthV4Network.refreshAnimateGoToken(rt) { result ->
            val callbacks: List<(ResultAPI, String?) -> Unit>
            // Taking the list and resetting it to null under the lock lets the next expired call
            // start a fresh refresh instead of joining a finished one.
            synchronized(refreshLock) {
                callbacks = pendingRefreshCallbacks ?: emptyList()
                pendingRefreshCallbacks = null
            }

            if (!result.resultApi.isSuccess || result.accessToken.isBlank()) {
                LoggerImpl.w("[AnimateGoTokenManager] refresh failed: ${result.resultApi.errorMessage}. clear.")
                // Failure drops every token, so later calls fail early at the hasToken check
                // without contacting the network.
                clear()
                val err = refreshRequired("AGO token refresh failed: ${result.resultApi.errorMessage}")
                for (cb in callbacks) postMain(cb, err, null)
            } else {
                // A blank userId or refresh token in the response keeps the previous value.
                store(
                    userCd = result.userId.ifBlank { this.userCd ?: "" },
                    accessToken = result.accessToken,
                    refreshToken = result.refreshToken.ifBlank { rt },
                    accessTokenExpireInSec = result.accessTokenExpireIn
                )
                val freshToken = accessToken
                for (cb in callbacks) postMain(cb, ResultAPI(), freshToken)
            }
        }
    }

    /** 현재 메모리의 access token (유효 여부 미판단). */
    fun getCurrentAccessToken(): String? = accessToken

    /** 현재 userCd */
    fun getUserCd(): String? = userCd

    fun hasToken(): Boolean =
        !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()

    /** 토큰 저장. accessTokenExpireInSec가 0 이하이면 expiresAt=0(만료 취급)으로 저장. */
    @Synchronized
    fun store(userCd: String, accessToken: String, refreshToken: String, accessTokenExpireInSec: Int) {
        // Multiplying by 1000L keeps the math in Long; for example, 3600 s gives now + 3,600,000
        // ms.
        val expiresAt = if (accessTokenExpireInSec > 0) {
            HiveTime.getHiveTimeTimestamp().time + accessTokenExpireInSec * 1000L
        } else 0L
        this.userCd = userCd
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.accessTokenExpiresAt = expiresAt
        LoggerImpl.d("[AnimateGoTokenManager] store: expiresAt=$expiresAt (in=${accessTokenExpireInSec}s)")
    }

    @Synchronized
    fun clear() {
        this.userCd = null
        this.accessToken = null
        this.refreshToken = null
        this.accessTokenExpiresAt = 0
        LoggerImpl.d("[AnimateGoTokenManager] clear")
    }

    /** 만료 임박 판단. 토큰이 없거나 expiresAt<=0이면 만료 처리 */
    fun isAccessTokenExpired(marginSec: Int = DEFAULT_MARGIN_SEC): Boolean {
        if (accessToken.isNullOrBlank()) return true
        if (accessTokenExpiresAt <= 0) return true
        val now = HiveTime.getHiveTimeTimestamp().time
        // With the default margin of 600, the token counts as expired once fewer than 600,000 ms
        // remain.
        return accessTokenExpiresAt - now - marginSec * 1000L < 0
    }

    /** refresh_token 자체 만료 판단. null/blank면 true */
    fun isRefreshTokenExpired(): Boolean =
        refreshToken.isNullOrBlank()

}
