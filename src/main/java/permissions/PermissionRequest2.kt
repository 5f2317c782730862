/*
 * Maps each supported runtime permission to its Manifest.permission string. toString returns that
 * string, so the enum can be passed wherever a permission name is expected.
 */
package permissions

import android.Manifest

/**
 * A runtime permission; toString() gives the platform permission name.
 */
enum class PermissionRequest2(private val permission: String) {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS),
    SEND_SMS(Manifest.permission.SEND_SMS),
    RECEIVE_SMS(Manifest.permission.RECEIVE_SMS),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    CAMERA(Manifest.permission.CAMERA),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_MEDIA_IMAGES(Manifest.permission.READ_MEDIA_IMAGES),
    READ_MEDIA_VIDEO(Manifest.permission.READ_MEDIA_VIDEO),
    READ_MEDIA_AUDIO(Manifest.permission.READ_MEDIA_AUDIO),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS);

    /**
     * PermissionManager relies on this string to check, request and match permissions by name.
     */
    override fun toString() = permission

    companion object {
        /**
         * The reverse of toString: for example, "android.permission.CAMERA" gives CAMERA, and a
         * name not listed here gives null.
         */
        fun of(permission: String) = values().firstOrNull { it.permission == permission }
    }
}
