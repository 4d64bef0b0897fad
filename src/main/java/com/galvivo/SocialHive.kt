package com.galvivo

import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/** The platform's social hub: players' profiles, friends, messages and the hub's own requests. */
object SocialHive {
    enum class FriendType { ALL_GAME, OUT_GAME, IN_GAME }

    /** How a friend came to be one. */
    enum class HiveRelationRoute { HIVE, FACEBOOK, GAME, CONTACT }

    enum class HiveDialogType { CHATBOT }

    /** A player's profile as the hub gives it. */
    class ProfileHive(json: JSONObject) {
        val vid: String = json.optString("vid")
        val uid: String = json.optString("uid")
        val identifier: String = json.optString("id")
        val userName: String = json.optString("name")
        val facebookId: String = json.optString("fbid")
        val profileImageUrl: String = json.optString("picture")
        val country: String = json.optString("country")
        val comment: String = json.optString("comment")
        val email: String? = json.optString("email").ifEmpty { null }
        val gender: String? = json.optString("gender").ifEmpty { null }
        val gameFriend: Boolean = json.optBoolean("game")
        val relationRoute: HiveRelationRoute? = HiveRelationRoute.values().firstOrNull { it.name == json.optString("route") }
    }

    /** A message to players by vid or uid (comma-separated lists). */
    class MessageContent {
        var message: String? = null
        var vid: String? = null
        var uid: String? = null
        var imageUrl: String? = null
        var thumbnailUrl: String? = null
        var usePush = false
        var invite = false
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, data: JSONObject?)
    }

    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, data: JSONObject?)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, data: JSONObject?)
    }

    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, data: JSONObject?)
    }

    interface ProfileListener {
        fun onProfile(result: ResultAPI, profiles: ArrayList<ProfileHive>?)
    }

    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, data: JSONObject?)
    }

    interface GetVidListener {
        fun onComplete(result: ResultAPI, vids: ArrayList<String>?)
    }

    /** A hub request, such as "savedata/upload", as the signed-in player; 0 when sent. */
    fun asyncRequest(url: String, params: JSONObject?, listener: AsyncRequestListener): Int =
        SocialHiveImpl.hub(url, params ?: JSONObject()) { result, data -> listener.onComplete(result, data) }

    /** A request to another social service ([service]) through the hub; 0 when sent. */
    fun socialRequest(service: String, method: String, params: JSONObject?, listener: SocialRequestListener): Int =
        SocialHiveImpl.hub("social/$method", (params ?: JSONObject()).put("service", service)) { result, data -> listener.onComplete(result, data) }
}
