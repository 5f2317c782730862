package common

import permissions.PermissionRequest2

/** Maps platform permission names to the app's permission requests. */
object PermissionHelper {
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionRequest2> =
        permissions.mapNotNull { PermissionRequest2.of(it) }

    fun getPermissionEnums(vararg permissions: String): Array<PermissionRequest2> =
        getPermissionEnumsList(*permissions).toTypedArray()
}
