/*
 * Every event goes through one PublishSubject, so a subscriber gets only events sent after it
 * subscribes; send, post and sendEvent are the same call.
 */
package co.valmera.app

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An app-wide event stream: whatever is sent reaches every current subscriber. */
class RxBus {
    /**
     * Serializes calls from several threads into one ordered stream.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun post(event: Any) = send(event)

    fun sendEvent(event: Any) = send(event)

    fun toObservable(): Observable<Any> = subject

    /**
     * The Flowable buffers every event its subscriber has not yet taken.
     */
    fun asFlowable(): Flowable<Any> = subject.toFlowable(BackpressureStrategy.BUFFER)
}
