/*
 * Broadcasts each published config to its current subscribers; a PublishSubject keeps nothing, so
 * a late subscriber misses earlier configs.
 */
package app.config

import com.norrovan.core.classes.AppConfig
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app configs as they are loaded. */
object UpdateConfigs {
    private val subject = PublishSubject.create<AppConfig>()

    val config: Observable<AppConfig> get() = subject.hide()

    fun publish(config: AppConfig) = subject.onNext(config)
}
