package com.galvivo.auth

import com.galvivo.ResultAPI
import org.json.JSONObject

/** The results and listeners of [AuthImpl]. */
object AuthDataInterface {
    /** A guest of this device, the guest signed in again with its stored session, or an account. */
    enum class LoginType { GUEST, AUTO, ACCOUNT }

    /** A player as sign-in reports it; an empty Account() is nobody. */
    class Account @JvmOverloads constructor(val vid: String? = null, val vidSession: String? = null, val uid: String? = null)

    interface AuthLoginListener {
        /** [baseUser] is the guest this device played as, when an account sign-in needs a choice. */
        fun onAuthLogin(result: ResultAPI, loginType: LoginType?, user: Account?, baseUser: Account?)
    }

    interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    /** The start's outcome: the device id the server gave. */
    class AuthInitResult(val did: String?)

    interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI)
    }

    interface AuthMaintenanceListener {
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    /** What the notice's button does; the server sends it as "1", "2" or "3". */
    enum class AuthMaintenanceActionType(val stringValue: String) {
        NONE(""), OPEN_URL("OPEN_URL"), EXIT("EXIT"), DONE("DONE");

        companion object {
            fun from(action: String?) = when (action) {
                "1" -> OPEN_URL
                "2" -> EXIT
                "3" -> DONE
                else -> NONE
            }
        }
    }

    /** A maintenance notice as the server sent it ([originResponse]). */
    class AuthMaintenanceInfo(private val originResponse: JSONObject) {
        private val notice = originResponse.optJSONObject("notice") ?: JSONObject()
        val title: String = notice.optString("title")
        val message: String = notice.optString("message")
        val button: String = notice.optString("button")
        val action = AuthMaintenanceActionType.from(notice.optString("action"))
        val url: String = notice.optString("url")
        val remainingTime: Int = notice.optInt("remaining_time")

        fun toJSON(): JSONObject = JSONObject().put("title", title).put("message", message).put("button", button)
            .put("action", action.stringValue).put("url", url).put("remainingTime", remainingTime)
            .put("originResponse", originResponse.toString())
    }
}
