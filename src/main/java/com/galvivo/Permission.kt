package com.galvivo

/** What the game's permissions are for, as the SDK describes them to the player. */
object Permission {
    enum class PermissionCategory(val id: Int) { COMMON(0), CAMERA(1), STORAGE(2), PHONE(3), LOCATION(4), MICROPHONE(5), CONTACTS(6), NOTIFICATION(7) }

    /** One permission: its title and description, Android's name for it and its category. */
    class PermissionViewUnitData(val title: String, val contents: String, val nativePermissionName: String, val permissionCategory: PermissionCategory)

    class PermissionViewData(val contents: String, val permissions: ArrayList<PermissionViewUnitData>, val commons: ArrayList<PermissionViewUnitData>)

    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }
}
