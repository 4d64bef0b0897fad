package com.galvivo.social

/** The names under which the SDK keeps the hub's state in [com.galvivo.base.Property]. */
object SocialKeys {
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.session_token"
    /** The players whose hub sessions were kept on this device, as a JSON object uid -> session. */
    val STORED_USERS = "social.stored_users"
}
