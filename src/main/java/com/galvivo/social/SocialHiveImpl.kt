package com.galvivo.social

import android.app.AlertDialog
import android.webkit.CookieManager
import android.webkit.WebView
import com.daldavel.module.hivepromotion.base.HttpClient
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.putCI
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The social hub against the platform's server: each request goes to <server>/hub/<path> as the
 * signed-in player (vid and session), and the answers keep a map of the uids and vids seen.
 */
object SocialHiveImpl {
    private var appId: String? = null
    private val uidToVid = mutableMapOf<String, String>()

    /** Whether the hub's sign-in page offers guest sign-in; the page is the server's. */
    var guestLoginButton = false
        private set

    /** A player kept on this device: its uid and hub session. */
    class StoredUser(val uid: String, val peppermint: String)

    fun peppermintInitialize(appId: String, gameIndex: String, debugLevel: Int) {
        this.appId = appId
    }

    /** Posts [body] to the hub as the signed-in player (session_vid, session); [answer] runs on the main thread. Always 0 (sent). */
    fun hub(path: String, body: JSONObject, answer: (ResultAPI, JSONObject?) -> Unit): Int {
        val account = HiveLifecycle.account
        body.put("appid", appId).put("session_vid", account.vid).put("session", account.vidSession).putCI()
        HttpClient.post("${Configuration.platformServerUrl}/hub/$path", body.toString(), 10) { result, response ->
            val json = runCatching { JSONObject(response.content) }.getOrNull()
            val code = json?.optInt("error_code", 0) ?: -1
            answer(when {
                !result.isSuccess -> ResultAPI(result.errorCode, ResultAPI.Code.SocialNetworkError, result.errorMessage)
                code != 0 -> ResultAPI(-8, ResultAPI.Code.SocialResponseFail, json?.optString("error_msg"))
                else -> ResultAPI()
            }, json)
        }
        return 0
    }

    fun authHub(params: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener) =
        hub("auth", params ?: JSONObject()) { result, data -> listener.onPeppermintDialog(result, data) }

    fun isCurrentUserStoredInfo(): Boolean = storedUsers().has(HiveLifecycle.account.uid ?: "")

    fun removeServerPeppermintCookie(listener: SocialHive.AsyncRequestListener) =
        hub("logout", JSONObject()) { result, data -> listener.onComplete(result, data) }

    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener) =
        hub("logout", JSONObject()) { result, data -> listener.onPeppermintDialog(result, data) }

    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener) =
        hub("guest/acquire_uid", JSONObject()) { result, data -> listener.onPeppermintDialog(result, data) }

    fun guestBind(peppermint: String, type: String, listener: SocialHive.ShowPeppermintDialogListener) =
        hub("guest/bind", JSONObject().put("peppermint", peppermint).put("type", type)) { result, data -> listener.onPeppermintDialog(result, data) }

    /** The hub's page of that type (profile, friends, messages...) in a dialog; closing it is the result. */
    fun showHiveDialog(type: String, listener: SocialHive.ShowHiveDialogDataListener): Int =
        showPage(type, "${Configuration.platformServerUrl}/hub/dialog/$type?vid=${HiveLifecycle.account.vid}", listener)

    /** A page of the hub of that kind (the chatbot) at [url]. */
    fun showHiveDialog(type: SocialHive.HiveDialogType, title: String, url: String, listener: SocialHive.ShowHiveDialogDataListener): Int =
        showPage(title, url, listener)

    private fun showPage(title: String, url: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        val activity = HiveActivity.getRecentActivity()
        val page = WebView(activity).apply { loadUrl(url) }
        AlertDialog.Builder(activity).setTitle(title).setView(page)
            .setPositiveButton("Close") { _, _ ->
                listener.onShowHiveDialogWithData(ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "closed"), JSONObject())
            }
            .setCancelable(false).show()
        return 0
    }

    /** The hub's sign-in page starts without the cookies of an earlier player. */
    fun setAuthDialogClear() = CookieManager.getInstance().removeAllCookies(null)

    fun getOauthAccessToken(listener: SocialHive.AsyncRequestListener) =
        hub("oauth/access_token", JSONObject()) { result, data -> listener.onComplete(result, data) }

    fun refreshOauthAccessToken(listener: SocialHive.AsyncRequestListener) =
        hub("oauth/refresh", JSONObject()) { result, data -> listener.onComplete(result, data) }

    private fun storedUsers() = runCatching { JSONObject(Property.INSTANCE.getValue(SocialKeys.STORED_USERS) ?: "{}") }.getOrDefault(JSONObject())

    private fun storeUsers(users: JSONObject) {
        Property.INSTANCE.setValue(SocialKeys.STORED_USERS, users.toString(), Property.PropertySaveOption.SaveEmptyString)
        Property.INSTANCE.writeProperties()
    }

    /** Keeps the signed-in player's hub session on this device; 1 when kept. */
    fun storeCurrentUserId(): Int {
        val account = HiveLifecycle.account
        if (account.uid.isNullOrEmpty() || account.uidSession.isNullOrEmpty()) return 0
        storeUsers(storedUsers().put(account.uid, account.uidSession))
        return 1
    }

    fun getStoredUserIdIntoList(listener: SocialHive.AsyncRequestListener): Int {
        val users = storedUsers()
        listener.onComplete(ResultAPI(), JSONObject().put("error_code", 0).put("list", JSONArray(users.keys().asSequence().toList())))
        return 0
    }

    /** 1 when a kept player was removed. */
    fun deleteStoredUserId(uid: String): Int {
        val users = storedUsers()
        if (users.remove(uid) == null) return 0
        storeUsers(users)
        return 1
    }

    /** The kept player of that uid; its session is empty when none is kept. */
    fun searchStoredUserInfoFromUid(uid: String) = StoredUser(uid, storedUsers().optString(uid))

    fun verifyPeppermintSession(uid: String, listener: (ResultAPI, JSONObject?) -> Unit) {
        hub("session/verify", JSONObject().put("uid", uid).put("peppermint", storedUsers().optString(uid)), listener)
    }

    fun setGuestLoginButton(show: Boolean) {
        guestLoginButton = show
    }

    private fun profiles(data: JSONObject?, key: String): ArrayList<SocialHive.ProfileHive> {
        val array = data?.optJSONArray(key) ?: JSONArray()
        return ArrayList((0 until array.length()).map { i ->
            SocialHive.ProfileHive(array.getJSONObject(i)).also { synchronized(uidToVid) { uidToVid[it.uid] = it.vid } }
        })
    }

    private fun profileAnswer(path: String, body: JSONObject, key: String, listener: SocialHive.ProfileListener) {
        hub(path, body) { result, data -> listener.onProfile(result, if (result.isSuccess) profiles(data, key) else null) }
    }

    fun requestUsersInfoWithVidList(vids: Array<String>, listener: SocialHive.ProfileListener) =
        profileAnswer("users", JSONObject().put("vids", JSONArray(vids.toList())), "users", listener)

    fun getFriendsEx(type: SocialHive.FriendType, listener: SocialHive.ProfileListener) =
        profileAnswer("friends", JSONObject().put("type", type.name), "friends", listener)

    fun getMyProfileEx(listener: SocialHive.ProfileListener) = profileAnswer("user/me", JSONObject(), "users", listener)

    /** Sends the message; the answer's "uid" lists, comma-separated, the players it reached. */
    fun sendMessageEx(content: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int =
        hub("message/write", JSONObject().put("message", content.message).put("vid", content.vid).put("uid", content.uid)
            .put("image_url", content.imageUrl).put("thumbnail_url", content.thumbnailUrl).put("use_push", content.usePush).put("invite", content.invite)) { result, data ->
            profiles(data, "users")
            listener.onSendMessage(result, data)
        }

    /** The vid of a uid the hub has named, "0" when none. */
    fun getVidFromUidWithMap(uid: String): String = synchronized(uidToVid) { uidToVid[uid] } ?: "0"

    /** The vids of [uids], in their order. */
    fun getUidFromVid(uids: ArrayList<String>, listener: SocialHive.GetVidListener) {
        hub("uid_to_vid", JSONObject().put("uids", JSONArray(uids))) { result, data ->
            val vids = data?.optJSONArray("vids") ?: JSONArray()
            listener.onComplete(result, if (result.isSuccess) ArrayList((0 until vids.length()).map { vids.getString(it) }) else null)
        }
    }
}
