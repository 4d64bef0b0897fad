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

    /** Posts [body] with the common identifiers to the platform's server; the answer comes on the main thread. */
    private fun post(path: String, body: JSONObject, answer: (ResultAPI, JSONObject?) -> Unit) =
        HttpClient.post("${Configuration.platformServerUrl}$path", body.putCI().toString(), 10) { result, response ->
            answer(result, runCatching { JSONObject(response.content) }.getOrNull())
        }
}
