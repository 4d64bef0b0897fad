package com.galvivo.module

/** The names modules register under. */
object HiveModuleName {
    const val authV4_Provider_GooglePlayGames = "authV4_Provider_GooglePlayGames"
}
