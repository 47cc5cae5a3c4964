/*
 * Renders a ChipGroupModel as a wrapping row of chips. bindChips clears the flex container,
 * inflates one chip per option up to the model's visible limit, and then adds one summary chip
 * that counts the rest. Chip colours come from each chip when the model is highlighted and from a
 * fixed grey palette otherwise. Taps are wired through throttled RxBinding streams whose
 * subscriptions go into the model's own disposables, so whoever owns the model decides when they
 * end.
 */
package com.norrovan.base

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.getColor
import androidx.viewbinding.ViewBindings
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.ui.ChipClickAction
import app.ui.ChipGroupModel
import app.ui.PlusMoreClickAction
import app.copies.UiCopyKey
import databinding.ChipItemBinding
import java.util.concurrent.TimeUnit

class ChipView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Properties
     * ==========
     */

    // View binding
    private val selectedOptions: FlexboxLayout

    // Model
    private var model: ChipGroupModel? = null

    /**
     * Initializers
     * ============
     */

    init {
        // Inflate view
        val view = LayoutInflater.from(context).inflate(R.layout.view_chip, this, false)
        // Inflating without attaching and then calling addView makes the layout's root the single
        // child of this ConstraintLayout; the flex container below is searched for inside that
        // child.
        addView(view)

        // Bind view
        selectedOptions = ViewBindings.findChildViewById<FlexboxLayout>(view, R.id.cgSelectedOptions)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.cgSelectedOptions)
            )
    }

    /**
     * Functions
     * =========
     */

    fun bindChips(model: ChipGroupModel) {
        // Hold reference to model
        this.model = model

        // Clear any already added chips
        selectedOptions.removeAllViews()

        // Add a chip for each option, then a single "plus more" chip once the visible limit is reached
        val count = model.chips.count()
        // Chips at indexes below this limit are shown. With 5 chips and a limit of 3, indexes 0 to
        // 2 get chips and index 3 gets a summary chip. If the limit is at least the chip count, no
        // summary chip is added.
        val maxVisible = model.maxVisible

        // The loop may stop early at the break below, so options past the first hidden one are
        // never visited.
        for ((index, chip) in model.chips.withIndex()) {

            if (index < maxVisible) {
                // Create the new chip view
                val binding = ChipItemBinding.inflate(LayoutInflater.from(context))
                val chipView = binding.chip
                chipView.text = chip.text()
                // Both views start non-clickable, so the chip does not take the touch itself.
                // Attaching a click listener through clicks() makes the root clickable again, so
                // only chips with a handler respond to taps.
                binding.root.isClickable = false
                chipView.isClickable = false
                // Highlighted groups take text, stroke and fill colours from each chip's own
                // resources. Otherwise every chip shares the same grey set, which the summary chip
                // also uses when not highlighted.
                if (model.highlighted) {
                    chipView.setTextColor(getColor(chipView.context, chip.textColor()))
                    chipView.setStrokeColorRes(chip.strokeColor())
                    chipView.setBackgroundTintRes(chip.backgroundColor())
                } else {
                    chipView.setTextColor(getColor(chipView.context, R.color.grey_110))
                    chipView.setStrokeColorRes(R.color.grey_500)
                    chipView.setBackgroundTintRes(R.color.grey_130)
                }

                // Add the new chip to the layout
                selectedOptions.addView(binding.root)

                // Set on tap action
                model.onChipClick?.let {
                    // Stream click
                    binding.root.clicks()
                        .throttleFirst(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ChipClickAction(model = model, chip = chip))
                        .let { model.disposables.add(it) }
                }
            } else {
                val binding = ChipItemBinding.inflate(LayoutInflater.from(context))
                val chipView = binding.chip
                // The summary count is the number of hidden options, for example 5 minus 3 gives
                // 2. With a limit of 0, it counts every option.
                chipView.text = model.strings.getCopy(UiCopyKey.PLUS_MORE, count - maxVisible)
                binding.root.isClickable = false
                chipView.isClickable = false
                // Unlike regular chips, the summary chip uses fixed colours when highlighted and
                // has its click stream attached even when onChipClick is null.
                if (model.highlighted) {
                    chipView.setTextColor(getColor(chipView.context, R.color.blue_530))
                    chipView.setStrokeColorRes(R.color.blue_530)
                    chipView.setBackgroundTintRes(R.color.white)
                } else {
                    chipView.setTextColor(getColor(chipView.context, R.color.grey_110))
                    chipView.setStrokeColorRes(R.color.grey_500)
                    chipView.setBackgroundTintRes(R.color.grey_130)
                }

                // Add the new chip to the layout
                selectedOptions.addView(binding.root)

                // Stream click
                binding.root.clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(PlusMoreClickAction(model))
                    .let { model.disposables.add(it) }
                // Only one summary chip is ever added, because the loop ends on the first index at
                // or past the limit.
                break
            }
        }

        // Check for background status
        if (!model.showBackground) {
            // Removing the background and padding lets the chips sit flush with the surrounding
            // layout.
            selectedOptions.background = null
            selectedOptions.setPadding(0,0,0,0)
        }

        // Set on tap action
        model.onContainerClick?.let {
            // Stream click
            this.selectedOptions.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ChipGroupClickAction(model))
                .let { model.disposables.add(it) }
        }
    }

    /**
     * Statics
     * =======
     */

    companion object {

        /**
         * These extensions sit in the companion object, so they are in scope inside ChipView, but
         * other classes need an explicit import of them. Each one resolves the colour resource
         * against the button's own context and applies it as a single-colour state list.
         */
        fun MaterialButton.setBackgroundTintRes(@ColorRes colorRes: Int) {
            backgroundTintList = ColorStateList.valueOf(getColor(context, colorRes))
        }

        fun MaterialButton.setStrokeColorRes(@ColorRes colorRes: Int) {
            strokeColor = ColorStateList.valueOf(getColor(context, colorRes))
        }
    }
}
