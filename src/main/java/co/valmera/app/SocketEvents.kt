/*
 * Wraps a shared RxBus so chat code sends and receives only BaseSocketEvent values; other events
 * on the same bus are filtered out by type.
 */
package co.valmera.app

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import io.reactivex.Observable

/** The socket bus as the chat screens read it: only the chat's socket events. */
class SocketEvents(private val bus: RxBus) {
    fun send(event: BaseSocketEvent) = bus.send(event)

    fun toObservable(): Observable<BaseSocketEvent> = bus.toObservable().ofType(BaseSocketEvent::class.java)
}
