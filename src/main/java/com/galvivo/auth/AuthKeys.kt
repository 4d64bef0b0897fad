package com.galvivo.auth

/** The names under which the SDK keeps its sign-in state in [com.galvivo.base.Property]. */
object AuthKeys {
    /** The device id the platform's server gave. */
    const val DID = "auth.did"

    /** The terms agreement as the server last confirmed it: a URL whose "agreement" query is Base64 JSON. */
    val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"

    /** The uid the game plays under while the platform's servers can't be reached. */
    const val EMERGENCY_UID = "auth.emergency_uid"
}
