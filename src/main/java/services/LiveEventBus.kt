/*
 * send feeds both a serialized Rx subject and every open coroutine channel; post and
 * notifyListeners are other names for it. Neither kind of subscriber receives events sent before
 * it subscribed.
 */
package services

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The live room's event stream: whatever is sent reaches every current Rx observer and every open
 * coroutine subscription, in the order it was sent.
 */
class LiveEventBus {
    /**
     * Serialized, so send may be called from several threads at once.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()
    private val channels = CopyOnWriteArrayList<Channel<Any>>()

    fun send(event: Any) {
        subject.onNext(event)
        // Unlimited channels never refuse an element, so trySend drops events only for channels
        // that are already closed.
        channels.forEach { it.trySend(event) }
    }

    fun post(event: Any) = send(event)

    fun notifyListeners(event: Any) = send(event)

    fun observe(): Observable<Any> = subject

    /** A channel of the events sent from now on; cancelling it ends the subscription. */
    fun subscribe(): ReceiveChannel<Any> {
        val channel = Channel<Any>(Channel.UNLIMITED)
        // Closing or cancelling the channel removes it from the list.
        channel.invokeOnClose { channels.remove(channel) }
        channels.add(channel)
        return channel
    }
}
