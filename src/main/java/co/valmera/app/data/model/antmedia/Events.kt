package co.valmera.app.data.model.antmedia

/**
 * A participant's coming or going in the live room, as the room's participant list records it.
 * [eventType] tells who it concerns: 0 the tutor, 1 a student.
 */
class Events(
    val connectionID: String,
    val uniqueID: String?,
    val streamId: String,
    val userId: Int,
    val isMicOn: Boolean,
    val eventType: Int,
    val name: String?,
    val imageUrl: String
)
