package com.galvivo

/** The platform's own features that the SDK asks for on the game's behalf. */
object PlatformHelper {
    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, grantedList: List<String>?, deniedList: List<String>?)
    }
}
