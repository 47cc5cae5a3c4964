/*
 * Shows program actions from a list of ProgramActionItem values and exposes taps on them as a
 * stream of Int values through clicks. Each submitted list is diffed with
 * ProgramActionDiffCallback. Every created holder subscribes its root view's clicks once, passes
 * them through programActionClick into the shared clickRelay, and adds that subscription to the
 * caller's CompositeDisposable.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.itembinding.ProgramActionItemBinding
import app.program.ProgramActionItem
import app.events.ClickSubject
import app.dimens.toDp
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.util.concurrent.TimeUnit

internal class ProgramActionAdapter(
    private val disposables: CompositeDisposable
) : ListAdapter<ProgramActionItem,
        ProgramActionAdapter.ProgramActionViewHolder>(ProgramActionDiffCallback()) {

    private val clickRelay = ClickSubject<Int>()

    val clicks = clickRelay.hide()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramActionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dashboard_program_action, parent, false)
        val binding = ProgramActionItemBinding.bind(view)

        return ProgramActionViewHolder(binding, clickRelay, disposables)
    }

    override fun onBindViewHolder(holder: ProgramActionViewHolder, position: Int) {
        val item = getItem(position)

        // iconSize goes through toDp and is truncated to Int. The result is used for both width
        // and height, so the icon is always square.
        val size = item.iconSize.toDp().toInt()

        with(holder.binding.ivProgramAction) {
            // The cast requires the icon's parent to be a ConstraintLayout; any other parent
            // throws ClassCastException here. The params are assigned back, not only mutated, so
            // the view requests a new layout with the new size.
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                height = size
                width = size
            }
        }

        with(holder.binding.tvProgramActionName) {
            setTextSize(item.textSize)
            text = item.title
        }
        holder.binding.ivProgramAction.setImageResource(item.imageRes)
    }

    class ProgramActionViewHolder(
        val binding: ProgramActionItemBinding,
        clickRelay: ClickSubject<Int>,
        disposables: CompositeDisposable
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            // Each tap is throttled so only the first in any 500 ms window passes. Taps on a
            // holder with no adapter position are dropped before they reach programActionClick.
            binding.root.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(programActionClick(clickRelay, this))
                .addTo(disposables)
        }
    }
}
