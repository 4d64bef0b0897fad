package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import org.json.JSONArray
import org.json.JSONObject

object AuthV4 {

    /**
     * The player's age range as the platform's age-signals service reports it. [userStatus] is the
     * service's verification status (4: unknown); an age bound it does not know is -1.
     */
    class AgeRange(
        val userStatus: Int,
        val ageLower: Int,
        val ageUpper: Int,
        val mostRecentApprovalDate: String,
        val ageRangeId: String,
        val ageRangeSource: Int,
    ) {
        fun toJSON(): JSONObject = JSONObject().put("userStatus", userStatus).put("ageLower", ageLower).put("ageUpper", ageUpper)
            .put("mostRecentApprovalDate", mostRecentApprovalDate).put("ageRangeId", ageRangeId).put("ageRangeSource", ageRangeSource)
    }

    interface AuthV4AgeGateListener {
        /** [dateOfBirth] is "yyyy-MM-dd", or null when the popup was cancelled. */
        fun onAgeGateResult(result: ResultAPI, dateOfBirth: String?)
    }

    /** A signed-in player; the game-stats calls give none. */
    class PlayerInfo

    /**
     * A game-stats event: its name and typed properties (type STRING, BOOL, INT64 or DOUBLE),
     * read from {"eventName": "...", "properties": [{"key": "...", "type": "...", "value": ...}]}.
     */
    class GameStatsEvent(val eventName: String, val properties: List<Property>) {
        class Property(val key: String, val type: String, val value: String) {
            override fun toString() = "$key:$type=$value"
        }

        override fun toString() = "GameStatsEvent($eventName, $properties)"

        companion object {
            const val PROGRESS_UPDATE = "PROGRESS_UPDATE"
            private const val KEY_CURRENT_PROGRESS = "currentProgress"

            /** Null when the name, or a property's key or type, is missing. */
            @JvmStatic
            fun fromJson(json: JSONObject): GameStatsEvent? {
                val name = json.optString("eventName").ifEmpty { return null }
                val array = json.optJSONArray("properties") ?: JSONArray()
                val properties = (0 until array.length()).map { i ->
                    val p = array.optJSONObject(i) ?: return null
                    Property(p.optString("key").ifEmpty { return null }, p.optString("type").ifEmpty { return null }, p.optString("value"))
                }
                return GameStatsEvent(name, properties)
            }

            @JvmStatic
            fun progressUpdate(progress: Long) =
                GameStatsEvent(PROGRESS_UPDATE, listOf(Property(KEY_CURRENT_PROGRESS, "INT64", progress.toString())))

            @JvmStatic
            fun progressUpdate(progress: String) =
                GameStatsEvent(PROGRESS_UPDATE, listOf(Property(KEY_CURRENT_PROGRESS, "STRING", progress)))
        }
    }

    /** Calls that go to the Play Games module the app registered. */
    object Helper {
        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }

        @JvmStatic
        fun gameStatsRecordEvent(event: GameStatsEvent, listener: AuthV4HelperListener?) =
            withPlayGames(listener) { it.gameStatsRecordEvent(event, reply(listener)) }

        @JvmStatic
        fun gameStatsRecordEvents(events: List<GameStatsEvent>, listener: AuthV4HelperListener?) =
            withPlayGames(listener) { it.gameStatsRecordEvents(events, reply(listener)) }

        @JvmStatic
        fun gameStatsRequestEventsUpload(listener: AuthV4HelperListener?) =
            withPlayGames(listener) { it.gameStatsRequestEventsUpload(reply(listener)) }

        private fun reply(listener: AuthV4HelperListener?): ((ResultAPI) -> Unit)? =
            listener?.let { { result: ResultAPI -> it.onAuthV4Helper(result, null) } }

        private fun withPlayGames(listener: AuthV4HelperListener?, call: (ProviderGooglePlayGames) -> Unit) {
            val module = HiveModuleManager.getHiveModule(HiveModuleName.authV4_Provider_GooglePlayGames) as? ProviderGooglePlayGames
            if (module == null) {
                listener?.onAuthV4Helper(ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupported, "The Play Games module is not in this app."), null)
                return
            }
            call(module)
        }
    }
}
