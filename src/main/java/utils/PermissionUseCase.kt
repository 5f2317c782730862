/*
 * Records one permission request: its request code and permissions, and, once the result arrives,
 * the permissions split into the result lists. The subclasses add no behaviour; each names the
 * group a screen asked for, so a when over the sealed type can pick the follow-up for that case.
 * The result fields start empty and false, and whoever handles the answer fills them.
 */
package utils

import permissions.PermissionRequest2

/**
 * What a screen asked permissions for, by request code, with the answer once it came back.
 */
sealed class PermissionUseCase(val requestCode: Int, val permissions: MutableList<PermissionRequest2>) {
    /**
     * isGranted and isDenied read only this flag and never the lists, so it must be set together
     * with them.
     */
    var isAllGranted = false
    /**
     * The lists are mutable and shared with anyone who reads the use case; nothing here ever
     * clears them.
     */
    var grantedPermissions: ArrayList<PermissionRequest2> = ArrayList()
    var grantedPermanentlyPermissions: ArrayList<PermissionRequest2> = ArrayList()
    var deniedPermissions: ArrayList<PermissionRequest2> = ArrayList()
    /**
     * Set independently of isAllGranted; nothing here keeps the two consistent.
     */
    var hasUngrantedPermissions = false

    /**
     * Before a result arrives this is true, because isAllGranted starts false.
     */
    fun isDenied() = !isAllGranted

    fun isGranted() = isAllGranted

    /**
     * Every subclass passes the code and permissions through unchanged. Adding one means adding
     * its branch wherever a when is exhaustive over this type.
     */
    class Generic(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Contact(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Storage(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Camera(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class CameraMoreImages(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class RecordMic(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class CameraMic(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class CameraMicStorage(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class ContactCameraStorage(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class ContactStorage(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class ContactCamera(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class CameraLocation(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Location(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class ContactCameraLocation(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class CameraStorage(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class StorageMicCamNotification(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class LocationCameraContactStorageMicrophone(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Microphone(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Notifications(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class ContactMicrophone(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)

    // ---- student homework ----
    class Photo(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Document(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
    class Audio(code: Int, permissions: MutableList<PermissionRequest2>) : PermissionUseCase(code, permissions)
}
