package app.events

import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.Consumer

/** A relay of UI events: items go in with accept, subscribers get them. */
class ClickSubject<T : Any> : Observable<T>(), Consumer<T> {
    private val relay = PublishRelay.create<T>()

    override fun accept(value: T) = relay.accept(value)

    override fun subscribeActual(observer: Observer<in T>) = relay.subscribe(observer)
}

/** The events of a relay, for adapters that hand out their clicks. */
class ClickObservable<T : Any>(private val source: Observable<T>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) = source.subscribe(observer)
}
