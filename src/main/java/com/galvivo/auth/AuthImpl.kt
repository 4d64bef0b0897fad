package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.daldavel.module.hivepromotion.base.HttpClient
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.putCI
import com.galvivo.promotion.PromotionImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's start against the platform's server: the device id, the maintenance notice, the
 * terms, the permission descriptions and Android's permission requests.
 */
object AuthImpl {
    interface UserAgreeListener {
        /** 1 when the terms screen opens. */
        fun onUserAgreeResult(callbackMsg: Int)
    }

    private var showsNoticePopup = false
    private var userAgreeListener: UserAgreeListener? = null
    private var permissionViewState = true
    private var permissionViewInProgress = false
    private var termsUrl: String? = null

    /** The device id the server gave, kept across starts; null before the first start. */
    fun getDID(): String? = Property.INSTANCE.getValue(AuthKeys.DID)

    /** Whether the start shows the server's maintenance notice. */
    fun setShowsNoticePopup(show: Boolean) {
        showsNoticePopup = show
    }

    /**
     * Starts the SDK in [zone]: the server confirms or gives the device id and the terms, promotion
     * data is fetched, and the maintenance notice is shown when asked for, its result going to
     * [maintenanceListener].
     */
    fun initializeSDKV1(zone: HiveZoneType, listener: AuthDataInterface.AuthInitializeListener?, maintenanceListener: AuthDataInterface.AuthMaintenanceListener?) {
        val request = JSONObject().put("appid", ConfigurationImpl.getAppId()).put("zone", zone.value).put("did", getDID())
        post("/auth/init", request) { result, response ->
            if (!result.isSuccess || response == null) {
                listener?.onAuthInitialize(ResultAPI(ResultAPI.Code.AuthNetworkErrorInitialize, result.errorMessage), null)
                return@post
            }
            val did = response.optString("did")
            if (did.isEmpty()) {
                listener?.onAuthInitialize(ResultAPI(ResultAPI.Code.AuthResponseFailInitialize, response.toString()), null)
                return@post
            }
            Property.INSTANCE.setValue(AuthKeys.DID, did, Property.PropertySaveOption.SaveEmptyString)
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, response.optString("agreement_scheme"), Property.PropertySaveOption.SaveEmptyString)
            Property.INSTANCE.writeProperties()
            termsUrl = response.optString("terms_url")
            PromotionImpl.updatePromotionData()
            listener?.onAuthInitialize(ResultAPI(), AuthDataInterface.AuthInitResult(did))
            if (showsNoticePopup) checkMaintenance(true, maintenanceListener)
        }
    }

    /** Plays as [uid] while the servers can't be reached; false for an empty uid. */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        if (uid.isNullOrEmpty()) return false
        Property.INSTANCE.setValue(AuthKeys.EMERGENCY_UID, uid, Property.PropertySaveOption.SaveEmptyString)
        Property.INSTANCE.writeProperties()
        return true
    }

    fun setUserAgreeListener(listener: UserAgreeListener?) {
        userAgreeListener = listener
    }

    /** Opens the terms the server gave at start. */
    fun showTerms(listener: AuthDataInterface.AuthShowTermsListener?) = showTerms(termsUrl, listener)

    fun showTerms(url: String?, listener: AuthDataInterface.AuthShowTermsListener?) {
        if (url.isNullOrEmpty()) {
            listener?.onAuthShowTerms(ResultAPI(ResultAPI.Code.AuthInvalidParamShowTerms, "no terms to show"))
            return
        }
        HiveActivity.getRecentActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        userAgreeListener?.onUserAgreeResult(1)
        listener?.onAuthShowTerms(ResultAPI())
    }

    /** Storage is no longer asked for at start; kept for games that still call it. */
    fun setEnableRequestStoragePermission() {}

    /**
     * The server's maintenance notice for this game. With [isShow] the notice is shown and the
     * result is the player's choice (or the end of its countdown); without, it is only returned.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthDataInterface.AuthMaintenanceListener?) {
        post("/auth/maintenance", JSONObject().put("appid", ConfigurationImpl.getAppId()).put("did", getDID())) { result, response ->
            when {
                !result.isSuccess -> listener?.onAuthMaintenance(ResultAPI(ResultAPI.Code.AuthNetworkErrorCheckMaintenance, result.errorMessage), null)
                response == null || response.optInt("result_code") != 200 ->
                    listener?.onAuthMaintenance(ResultAPI(ResultAPI.Code.AuthResponseFailCheckMaintenance, response.toString()), null)
                !response.has("notice") -> listener?.onAuthMaintenance(ResultAPI(), null)
                !isShow -> listener?.onAuthMaintenance(ResultAPI(), AuthDataInterface.AuthMaintenanceInfo(response))
                else -> showMaintenance(AuthDataInterface.AuthMaintenanceInfo(response), listener)
            }
        }
    }

    private fun showMaintenance(info: AuthDataInterface.AuthMaintenanceInfo, listener: AuthDataInterface.AuthMaintenanceListener?) {
        val activity = HiveActivity.getRecentActivity()
        val main = Handler(Looper.getMainLooper())
        var answered = false
        fun answer(code: ResultAPI.Code?) {
            if (answered) return
            answered = true
            listener?.onAuthMaintenance(if (code == null) ResultAPI() else ResultAPI(code, info.action.stringValue), info)
        }
        val onButton = View.OnClickListener {
            answer(when (info.action) {
                AuthDataInterface.AuthMaintenanceActionType.OPEN_URL -> {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
                    ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit
                }
                AuthDataInterface.AuthMaintenanceActionType.EXIT -> ResultAPI.Code.AuthMaintenanceActionExit_DoExit
                AuthDataInterface.AuthMaintenanceActionType.DONE -> ResultAPI.Code.AuthMaintenanceActionDone
                AuthDataInterface.AuthMaintenanceActionType.NONE -> ResultAPI.Code.AuthMaintenanceActionDefault_DoExit
            })
        }
        val dialog = (AuthMaintenancePopupDialog.Builder(activity).setTitle(info.title).setMessage(info.message)
            .setMainButton(info.button, onButton).setCloseButton { answer(null) } as AuthMaintenancePopupDialog.Builder)
            .setTimer(info.remainingTime).create()
        var remaining = info.remainingTime
        val tick = object : Runnable {
            override fun run() {
                if (answered) return
                if (--remaining <= 0) {
                    dialog.dismiss()
                    answer(ResultAPI.Code.AuthMaintenanceTimeover_DoExit)
                } else {
                    dialog.setRemainingTime(remaining)
                    main.postDelayed(this, 1000)
                }
            }
        }
        dialog.show()
        if (remaining > 0) main.postDelayed(tick, 1000)
    }

    /** The server's descriptions of the game's permissions; skipped while the view is turned off. */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        if (!permissionViewState) return listener.onPermissionViewData(ResultAPI(ResultAPI.Code.AuthSkipPermissionView, "permission view is off"), null)
        if (permissionViewInProgress) return listener.onPermissionViewData(ResultAPI(ResultAPI.Code.AuthInProgressRequestPermissionViewData, "in progress"), null)
        permissionViewInProgress = true
        post("/auth/permission_view", JSONObject().put("appid", ConfigurationImpl.getAppId())) { result, response ->
            permissionViewInProgress = false
            if (!result.isSuccess || response == null) {
                listener.onPermissionViewData(ResultAPI(ResultAPI.Code.AuthResponseFailRequestPermissionViewData, result.errorMessage), null)
                return@post
            }
            fun units(array: JSONArray?) = ArrayList((0 until (array?.length() ?: 0)).map { i ->
                val unit = array!!.getJSONObject(i)
                Permission.PermissionViewUnitData(unit.optString("title"), unit.optString("contents"), unit.optString("native_permission_name"),
                    Permission.PermissionCategory.valueOf(unit.optString("category", "COMMON")))
            })
            listener.onPermissionViewData(ResultAPI(), Permission.PermissionViewData(response.optString("contents"),
                units(response.optJSONArray("permissions")), units(response.optJSONArray("commons"))))
        }
    }

    fun setPermissionViewState(isOn: Boolean) {
        permissionViewState = isOn
    }

    fun sendFunnelsLogs(name: String, data: String?) = AnalyticsImpl.sendFunnelsLogs(name, data)

    /** Asks Android for [permissions] from an SDK screen and reports which the player granted. */
    fun requestUserPermissions(permissions: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return listener.onRequestUserPermissions(ResultAPI(ResultAPI.Code.PlatformHelperOSVersionNotSupported, "Android ${Build.VERSION.SDK_INT}"), null, null)
        }
        HiveUiActivity.start(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                activity.requestPermissions(permissions.toTypedArray(), 1)
            }

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                activity.finish()
                val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
                listener.onRequestUserPermissions(ResultAPI(), granted, permissions.filter { it !in granted })
            }
        })
    }

    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, resultData: JSONObject?)
    }

    /** The account and the device's guest between which the player is choosing, while a choice is open. */
    private var selection: Pair<String, String>? = null

    /**
     * What a start may sign in with, from what this device keeps: the vids, the account's
     * platform and uid, and the guest's and account's sessions.
     */
    fun processLoginTypeSDKV1(showDialog: Boolean, vid: String?, session: String?, listener: PreLoginListener) {
        val property = Property.INSTANCE
        val account = property.getValue(AuthKeys.ACCOUNT_VID)
        listener.onPreLoginFinish(ResultAPI(), JSONObject().put("vid", account ?: property.getValue(AuthKeys.GUEST_VID))
            .put("platform", if (account.isNullOrEmpty()) "" else "HIVE").put("uid", property.getValue(SocialKeys.UID))
            .put("guestSession", property.getValue(AuthKeys.GUEST_SESSION_KEY)).put("authSession", property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)))
    }

    /**
     * Signs in as this device's guest ([AuthDataInterface.LoginType.AUTO]: with the guest's stored
     * session) or with the account the server holds for it. An account sign-in while a guest plays
     * here answers without a session: the player chooses with [showLoginSelection].
     */
    fun login(type: AuthDataInterface.LoginType, listener: AuthDataInterface.AuthLoginListener) {
        val property = Property.INSTANCE
        val request = JSONObject().put("type", type.name.lowercase()).put("appid", ConfigurationImpl.getAppId()).put("did", getDID())
            .put("vid", property.getValue(AuthKeys.GUEST_VID)).put("session", property.getValue(AuthKeys.GUEST_SESSION_KEY))
        post("/auth/login", request) { result, response ->
            when {
                !result.isSuccess -> listener.onAuthLogin(ResultAPI(-5, if (type == AuthDataInterface.LoginType.ACCOUNT)
                    ResultAPI.Code.AuthNetworkErrorLogin else ResultAPI.Code.AuthNetworkErrorGuestLogin, result.errorMessage), type, null, null)
                response == null || response.has("error") ->
                    listener.onAuthLogin(ResultAPI(-8, ResultAPI.Code.AuthResponseFailLogin, response?.optString("error")), type, null, null)
                response.has("base_vid") -> {
                    selection = response.getString("vid") to response.getString("base_vid")
                    listener.onAuthLogin(ResultAPI(), type, AuthDataInterface.Account(response.getString("vid"), null, response.optString("uid")),
                        AuthDataInterface.Account(response.getString("base_vid")))
                }
                else -> listener.onAuthLogin(ResultAPI(), type, signedIn(type, response), null)
            }
        }
    }

    /** Keeps the signed-in player: in this device's settings and as [HiveLifecycle]'s account. */
    private fun signedIn(type: AuthDataInterface.LoginType, response: JSONObject): AuthDataInterface.Account {
        val vid = response.getString("vid")
        val session = response.getString("session")
        val uid = response.optString("uid")
        val guest = type != AuthDataInterface.LoginType.ACCOUNT
        val property = Property.INSTANCE
        clearSignIn()
        for ((key, value) in listOf((if (guest) AuthKeys.GUEST_VID else AuthKeys.ACCOUNT_VID) to vid,
                (if (guest) AuthKeys.GUEST_SESSION_KEY else AuthKeys.ACCOUNT_SESSION_KEY) to session,
                AuthKeys.IS_AUTHORIZED to (!guest).toString(), SocialKeys.UID to uid, SocialKeys.UID_SESSION_TOKEN to session)) {
            property.setValue(key, value, Property.PropertySaveOption.SaveEmptyString)
        }
        property.writeProperties()
        HiveLifecycle.account.apply { this.vid = vid; vidSession = session; this.uid = uid; uidSession = session }
        return AuthDataInterface.Account(vid, session, uid)
    }

    private fun clearSignIn() {
        for (key in listOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY,
                AuthKeys.IS_AUTHORIZED, SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN)) {
            Property.INSTANCE.setValue(key, "", Property.PropertySaveOption.SaveEmptyString)
        }
        Property.INSTANCE.writeProperties()
        HiveLifecycle.account.apply { vid = null; vidSession = null; uid = null; uidSession = null }
    }

    /** A map of a JSON object's entries, empty for null. */
    fun convertJsonToMap(json: JSONObject?): Map<String, Any?> = json?.keys()?.asSequence()?.associateWith { json.opt(it) } ?: emptyMap()

    /** Whether the player has an account and a guest to choose between. */
    fun selectionSessionCheck(): Boolean = selection != null

    /** Asks the player which of the two to play as: the account signed into ([current]) or this device's guest ([used]). */
    fun showLoginSelection(current: Map<String, Any?>, used: Map<String, Any?>, listener: AuthDataInterface.AuthLoginListener) {
        val choices = listOf(current["vid"]?.toString() ?: selection?.first, used["vid"]?.toString() ?: selection?.second)
        val activity = HiveActivity.getRecentActivity()
        activity.runOnUiThread {
            android.app.AlertDialog.Builder(activity).setTitle("Play as")
                .setItems(arrayOf("Account ${choices[0]}", "Guest ${choices[1]}")) { _, which -> requestUpdate(choices[which] ?: "", listener, "showLoginSelection") }
                .setOnCancelListener { listener.onAuthLogin(ResultAPI(-6, ResultAPI.Code.AuthCancelSelection, "cancelled"), AuthDataInterface.LoginType.ACCOUNT, null, null) }
                .show()
        }
    }

    /** Signs in as [vid], one of the two of the open choice. */
    fun requestUpdate(vid: String, listener: AuthDataInterface.AuthLoginListener, apiName: String) {
        post("/auth/select", JSONObject().put("vid", vid).put("did", getDID())) { result, response ->
            if (!result.isSuccess || response == null || response.has("error")) {
                listener.onAuthLogin(ResultAPI(if (result.isSuccess) -8 else -5, ResultAPI.Code.AuthNetworkErrorRequestUpdate, "$apiName: ${response?.optString("error") ?: result.errorMessage}"),
                    AuthDataInterface.LoginType.ACCOUNT, null, null)
                return@post
            }
            selection = null
            val type = if (response.optString("uid").isEmpty()) AuthDataInterface.LoginType.GUEST else AuthDataInterface.LoginType.ACCOUNT
            listener.onAuthLogin(ResultAPI(), type, signedIn(type, response), null)
        }
    }

    fun logout(listener: AuthDataInterface.AuthLogoutListener) = signOff("/auth/logout", listener)

    /** The player left through the hub's own exit. */
    fun logoutForHiveUserExit(listener: AuthDataInterface.AuthLogoutListener) = signOff("/auth/logout", listener)

    /** Deletes the signed-in account on the server and signs out. */
    fun signOut(listener: AuthDataInterface.AuthLogoutListener) = signOff("/auth/signout", listener)

    private fun signOff(path: String, listener: AuthDataInterface.AuthLogoutListener) {
        val account = HiveLifecycle.account
        post(path, JSONObject().put("vid", account.vid).put("session", account.vidSession)) { result, _ ->
            if (result.isSuccess) clearSignIn()
            listener.onAuthLogout(if (result.isSuccess) ResultAPI() else ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLogout, result.errorMessage))
        }
    }

    /** Posts [body] with the common identifiers to the platform's server; the answer comes on the main thread. */
    private fun post(path: String, body: JSONObject, answer: (ResultAPI, JSONObject?) -> Unit) =
        HttpClient.post("${Configuration.platformServerUrl}$path", body.putCI().toString(), 10) { result, response ->
            answer(result, runCatching { JSONObject(response.content) }.getOrNull())
        }
}
