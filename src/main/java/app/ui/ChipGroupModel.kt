package app.ui

import androidx.annotation.ColorRes
import app.copies.UiCopiesProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

/** What ChipView.bindChips shows: the chips, how many of them, their styling and the tap callbacks. */
interface ChipGroupModel {
    val chips: List<Chip>
    val maxVisible: Int
    val highlighted: Boolean
    val showBackground: Boolean
    val onChipClick: ((Chip) -> Unit)?
    val onContainerClick: (() -> Unit)?
    val disposables: CompositeDisposable
    val strings: UiCopiesProvider

    interface Chip {
        fun text(): CharSequence
        @ColorRes fun textColor(): Int
        @ColorRes fun strokeColor(): Int
        @ColorRes fun backgroundColor(): Int
    }
}

open class ChipsAdapter(
    override val chips: List<ChipGroupModel.Chip>,
    override val disposables: CompositeDisposable,
    override val strings: UiCopiesProvider,
    override val maxVisible: Int = Int.MAX_VALUE,
    override val onChipClick: ((ChipGroupModel.Chip) -> Unit)? = null,
    override val onContainerClick: (() -> Unit)? = null,
    override val highlighted: Boolean = true,
    override val showBackground: Boolean = true,
) : ChipGroupModel

class ChipClickAction(private val model: ChipGroupModel, private val chip: ChipGroupModel.Chip) : Consumer<Unit> {
    override fun accept(t: Unit) {
        model.onChipClick?.invoke(chip)
    }
}

/** The "+N" chip stands for the chips left out: a tap on it opens the whole group. */
class PlusMoreClickAction(private val model: ChipGroupModel) : Consumer<Unit> {
    override fun accept(t: Unit) {
        model.onContainerClick?.invoke()
    }
}
