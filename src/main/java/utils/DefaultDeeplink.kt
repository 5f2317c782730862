package utils

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Where the app goes when the server names no screen: the chats. */
fun defaultDeeplinkModel() = DeeplinkModel().apply { screen = "SCREEN_CHATS" }
