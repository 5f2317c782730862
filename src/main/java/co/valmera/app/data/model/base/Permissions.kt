/*
 * Pairs a PermissionRequest2 with the title, text and icon shown for it; all four are fixed once
 * the object is built.
 */
package co.valmera.app.data.model.base

import permissions.PermissionRequest2

class Permissions(val permission: PermissionRequest2, val title: String, val text: String, val icon: Int)
