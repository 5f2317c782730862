package co.valmera.app.data.model.antmedia

/**
 * A chat line shown in the live room. [type] is the ordinal of the session event that brought it
 * (an incoming message, for example).
 */
class Messages(
    val name: String,
    val message: String?,
    val time: String,
    val type: Int,
    val userId: String,
    val isOwnMessage: Boolean,
    val imageUrl: String?,
    val isTutor: Boolean
)
