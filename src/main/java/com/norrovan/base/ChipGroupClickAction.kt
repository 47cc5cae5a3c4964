/*
 * Forwards each item of a click stream to the chip group model's container-click callback, and
 * does nothing when that callback is null.
 */
package com.norrovan.base

import app.ui.ChipGroupModel
import io.reactivex.rxjava3.functions.Consumer

class ChipGroupClickAction(private val model: ChipGroupModel) : Consumer<Unit> {
    override fun accept(t: Unit) {
        model.onContainerClick?.invoke()
    }
}
