package co.valmera.app

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An app-wide event stream: whatever is sent reaches every current subscriber. */
class RxBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun post(event: Any) = send(event)

    fun toObservable(): Observable<Any> = subject
}
