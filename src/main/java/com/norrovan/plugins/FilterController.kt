package com.norrovan.plugins

import android.view.ViewGroup
import android.widget.CheckBox
import app.copies.UiCopiesProvider
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** Shows the filter panel's options as check boxes; a tick goes to [callback] with the option's id. */
@Suppress("UNUSED_PARAMETER")
class FilterController(disposables: CompositeDisposable, copies: UiCopiesProvider, private val callback: (String) -> Unit) {
    fun render(container: ViewGroup, options: List<Pair<FilterOption, Boolean>>) {
        container.removeAllViews()
        options.forEach { (option, checked) ->
            container.addView(CheckBox(container.context).apply {
                text = option.name
                isChecked = checked
                setOnCheckedChangeListener { _, _ -> callback(option.id) }
            })
        }
    }
}

/** Search events for those who listen to [eventFlow]; nothing in the screen feeds it. */
class SearchHandler {
    val eventFlow: Observable<SearchEvent> = PublishRelay.create<SearchEvent>().hide()
}
