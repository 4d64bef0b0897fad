package com.galvivo.auth

/** The names under which the SDK keeps its sign-in state in [com.galvivo.base.Property]. */
object AuthKeys {
    /** The device id the platform's server gave. */
    const val DID = "auth.did"

    /** The terms agreement as the server last confirmed it: a URL whose "agreement" query is Base64 JSON. */
    val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"

    /** The uid the game plays under while the platform's servers can't be reached. */
    const val EMERGENCY_UID = "auth.emergency_uid"

    /** The signed-in guest's vid and session, and the account's. */
    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val ACCOUNT_VID = "auth.auth_vid"
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"

    /** "true" while an account is signed in. */
    const val IS_AUTHORIZED = "auth.is_authorized"
}
