package com.norrovan.plugins

import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable

/** The plugins of tapped tabs ([mapper] turns a position into one); nothing in the screen feeds it. */
class TabSelectionHandler<T : Any>(@Suppress("UNUSED_PARAMETER") mapper: (Int) -> T?) {
    val tabClicked: Observable<T> = PublishRelay.create<T>().hide()
}

/** A filter option ticked or unticked in the filter panel. */
class FilterSelectionCallback(private val fragment: PluginSelectionFragment) : (String) -> Unit {
    override fun invoke(id: String) = fragment.viewModel.onFilterToggled(id)
}

/** Reports that the filter panel was closed. */
class FilterHandler {
    private val relay = PublishRelay.create<Unit>()
    val closed: Observable<Unit> = relay.hide()

    fun close() = relay.accept(Unit)
}
