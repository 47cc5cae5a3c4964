package formselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.OptionItemBinding
import app.formbuilder.ui.OptionItem
import app.formbuilder.ui.SelectionType
import app.listitems.ItemListSource
import app.listitems.ItemSelectionCallbacks
import app.rx.addDisposable
import app.text.ContentFormatter
import app.extensions.hide
import app.extensions.show
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.PradarshanCheckbox
import com.norrovan.base.PradarshanRadioButton
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Shows the options of a select form element as labels, checkboxes or radio buttons
 */
class OptionAdapter(private val disposable: CompositeDisposable,
                    private val multiSelectEnabled: Boolean,
                    /**
                     * Passed on to the DescriptionTextView
                     */
                    private val fragmentManager: FragmentManager,
                    private val lifecycleScope: LifecycleCoroutineScope,
                    val onItemClick: (Int) -> Unit)
  : ListAdapter<OptionItem, RecyclerView.ViewHolder>(
    OptionDiffCallback()), ItemSelectionCallbacks, ItemListSource {
  override fun getCurrentItems(): List<OptionItem> {
    return currentList
  }

  override fun isItemSelectable(position: Int): Boolean {
    // Selectability is decided per item, not per view type.
    return getItem(position).isSelectable
  }

  /**
   * Returns view type for the item at the given position in the list.
   *
   * @param position the position of the item in the list
   * @return the view type of the item at the given position
   */
  override fun getItemViewType(position: Int): Int {
    // The item's view type must be 1 or 2, or onCreateViewHolder throws.
    return getItem(position).viewType()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = getItem(position)
    (holder as BaseOptionHolder).bind(item)
  }

  /**
   * View type 1 shows a label, view type 2 a selectable option
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      1 -> SingleOptionHolder(
          OptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
      // The holder keeps the adapter to reach the click callback, the enabled flag and the shared
      // disposable.
      2 -> MultiOptionHolder(this,
          OptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
      else -> throw IllegalArgumentException("not supported")
    }
  }

  /**
   * Option holder for the list item for every type of OptionItem
   */
  abstract class BaseOptionHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * Bind the item to the view
     *
     * @param item the OptionItem to be bound to the view
     */
    abstract fun bind(item: OptionItem)
  }

  /**
   * The view holder for the {@link OptionItem} type - Option
   */
  class MultiOptionHolder(private val adapter: OptionAdapter, binding: OptionItemBinding) : BaseOptionHolder(
        binding.root) {
    private val valueText: DescriptionTextView
    private val checkBox: PradarshanCheckbox
    private val radioButton: PradarshanRadioButton
    private val radioContainer: LinearLayout

    /**
     * Init for the MultiOptionHolder view holder
     */
    init {
      valueText = binding.tvValue
      checkBox = binding.cbSelectedCheckBox
      radioButton = binding.cbSelectedRadio
      radioContainer = binding.llSelectedRadioContainer
      // Subscribed once per holder, not per bind, so recycled holders do not stack subscriptions.
      // The position is read at click time. Clicks are dropped while the holder has no adapter
      // position, for example after its item was removed.
      val clickDisposable = binding.singleSelectOption.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
          .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }.observeOn(
              AndroidSchedulers.mainThread()).subscribe {
                adapter.onItemClick.invoke(bindingAdapterPosition)
              }
      // The adapter's composite owns disposal of every holder's click subscription.
      adapter.disposable.addDisposable(clickDisposable)
    }

    /**
     * Bind the given option to the view holder
     * @param item the OptionItem to be bound to the view
     */
    override fun bind(item: OptionItem) {
      // Items of view type 2 must be Option items, or this throws ClassCastException.
      val option = item as OptionItem.Option
      val baseOption = option.option
      val textBuilder = StringBuilder()
      // a present prefix is formatted and put before the label
      baseOption.prefix?.let {
        textBuilder.append(ContentFormatter.format(it)).append(" ")
      }
      textBuilder.append(baseOption.label)
      valueText.bindText(textBuilder.toString(),adapter.lifecycleScope,adapter.fragmentManager)
      // Both controls get the selected state even though only one is visible, so a later switch of
      // type still shows it correctly.
      checkBox.setChecked(option.selected)
      radioButton.setChecked(option.selected)
      // When multiSelectEnabled is false, both controls are disabled; row clicks still reach
      // onItemClick.
      checkBox.setEnabled(adapter.multiSelectEnabled)
      radioButton.setEnabled(adapter.multiSelectEnabled)
      // A null selectionType leaves both controls at whatever visibility this holder last had.
      option.selectionType?.let {
        when (it) {
          SelectionType.RADIO -> {
            radioContainer.show()
            checkBox.hide()
          }
          SelectionType.CHECKBOX -> {
            checkBox.show()
            radioContainer.hide()
          }
          else -> {
          }
        }
      }
    }

    companion object {
      const val VIEW_TYPE = 0
    }
  }

  /**
   * The view holder for the {@link OptionItem} type - Label
   */
  inner class SingleOptionHolder(binding: OptionItemBinding) : BaseOptionHolder(binding.root) {
    private val valueText: DescriptionTextView = binding.tvValue
    private val checkBox: PradarshanCheckbox = binding.cbSelectedCheckBox
    private val radioContainer: LinearLayout = binding.llSelectedRadioContainer

    /**
     * Binds the given item to the view.
     * @param item The Label item to bind to the view
     */
    override fun bind(item: OptionItem) {
      // Set on every bind, so label rows always get the grey background.
      itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.grey_100))
      valueText.setText((item as OptionItem.Label).text)
      // Label rows never show a checkbox or radio control.
      checkBox.visibility = View.GONE
      radioContainer.visibility = View.GONE
    }

  }
}
