package p8

import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel

/** A message (the text peers send each other) arrived in the live room. */
class OnMessageEvent(val message: String) {
    /** The message read as a room message; null when it is not one. */
    val model: MessageActionModel? by lazy { MessageActionModel.fromJson(message) }
}
