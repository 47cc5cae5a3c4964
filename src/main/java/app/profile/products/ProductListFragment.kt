/*
 * Shows a profile's product list from a parcel passed in the fragment arguments, which also
 * supplies the allowed product range and the save button text. onViewCreated wires everything: it
 * binds action events, collects the view model's UI state to switch between loading, list, empty
 * and error layouts, and routes adapter, add and save clicks back to the view model. The view
 * model is told to start only after this wiring is in place. The companion helpers hold the
 * empty-state and add-button styling that the state collector reuses.
 */
package app.profile.products

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialogs.DialogStyles
import app.copies.CommonCopyKey
import app.copies.UiCopiesProvider
import app.extensions.hide
import app.extensions.showConfirmationDialog
import app.extensions.show
import app.pager.PageCallbacks
import app.profile.model.ProductListParcel
import app.profile.model.ProfileCopyKey
import app.screen.ScreenController
import app.ui.BaseFragment
import app.uiactions.FragmentActionEvent
import app.uiactions.ErrorDisplayHost
import app.uiactions.FragmentActionUi
import app.viewbinding.viewBinding
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ErrorView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.norrovan.profile.databinding.FragmentProfileProductListBinding
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

internal class ProductListFragment : BaseFragment(R.layout.fragment_profile_product_list), PageCallbacks,
    FragmentActionUi, ErrorDisplayHost {
    private val actionUiHelper = FragmentActionUiHelper()
    private val errorUiHelper = FragmentActionErrorUiHelper()
    private val binding by viewBinding(FragmentProfileProductListBinding::bind)
    /**
     * Created lazily through the factory, so the parcel must already be in the arguments the first
     * time the view model is read.
     */
    internal val viewModel: ProductListViewModel by viewModelLazyWithInit(
        ProductListViewModelImpl.Factory::class.java
    ) {
        it.create(requireParcel())
    }

    /**
     * Built on first access, and tied to the fragment's own lifecycleScope rather than the view's,
     * so one adapter serves every state emission.
     */
    private val productListAdapter by lazy {
        ProductListAdapter(
            disposables,
            uiCopiesProvider,
            childFragmentManager,
            lifecycleScope
        )
    }

    /**
     * Looks the parcel up under the class's fully qualified name as the bundle key; a missing
     * bundle, a missing key or a null value all end in the same IllegalStateException.
     */
    private fun requireParcel(): ProductListParcel {
        val name = ProductListParcel::class.java.name
        val args = arguments
        val parcel = if (args != null && args.containsKey(name)) {
            requireArguments().getParcelable<ProductListParcel>(name)
        } else {
            null
        }
        return parcel ?: throw IllegalStateException(
            "Parcel ${ProductListParcel::class.java.name} not found in ${ProductListFragment::class.java.name}"
        )
    }

    /**
     * This screen exposes no controller.
     */
    override val controller: ScreenController? get() = null

    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) {
        actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
    }

    override fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?
    ) {
        errorUiHelper.showError(
            fragment,
            hiddenFragmentObservable,
            errorMessage,
            actionButtonCopyText,
            onAction
        )
    }

    /**
     * The page callbacks are empty, so paging in or out changes nothing here.
     */
    override fun onPageShown() {}

    override fun onPageHidden() {}

    override fun onPageSelected(position: Int) {}

    /**
     * Returning false leaves back presses to the host.
     */
    override fun handlesBackPress(): Boolean = false

    companion object {
        /**
         * Shared by the Success-with-empty-list and Empty states: it swaps the list for the add
         * card and styles that card by the maximum count. With maxProducts 0 the icon and label
         * turn grey, the card can be neither focused nor clicked and the description is hidden;
         * any other value uses blue, enables the card and shows the max-count text.
         */
        private fun showNoProducts(fragment: ProductListFragment) {
            val parcel = fragment.requireParcel()

            fragment.binding.cvAddProduct.show()
            fragment.binding.rvProducts.hide()

            val maxProductCount: Int = parcel.maxProducts
            fragment.binding.tvDescription.text =
                fragment.uiCopiesProvider.getCopy(ProfileCopyKey.PRODUCT_MAX_INFO, maxProductCount)

            val imageView = fragment.binding.ilAddImage.ivAddProduct
            val context = fragment.requireContext()
            imageView.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    if (maxProductCount == 0) R.color.grey_510 else R.color.blue_630
                )
            )

            fragment.binding.ilAddImage.mtvAddProduct.setTextColor(
                ContextCompat.getColor(
                    fragment.binding.root.context,
                    if (maxProductCount == 0) R.color.grey_510 else R.color.blue_630
                )
            )

            fragment.binding.cvAddProduct.isFocusable = maxProductCount != 0
            fragment.binding.cvAddProduct.isClickable = maxProductCount != 0

            if (maxProductCount == 0) fragment.binding.tvDescription.hide() else fragment.binding.tvDescription.show()
        }

        /**
         * Toggles both the look and the clickability of the add button, so a disabled button also
         * ignores taps instead of only looking grey.
         */
        private fun updateAddButtonState(fragment: ProductListFragment, enabled: Boolean) {
            val typedValue = TypedValue()
            // resolveRefs is true so typedValue.data holds the final colour of the theme
            // attribute, not a reference to it.
            fragment.requireContext().theme.resolveAttribute(R.attr.primaryDarkBg, typedValue, true)

            // The themed background is used while enabled, a grey one otherwise
            var backgroundColor = typedValue.data
            if (!enabled) {
                backgroundColor = ContextCompat.getColor(fragment.requireContext(), R.color.grey_100)
            }

            fragment.binding.btAddProduct.setBackgroundColor(backgroundColor)
            fragment.binding.btAddProduct.setTextColor(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    if (enabled) R.color.white else R.color.grey_510
                )
            )
            fragment.binding.btAddProduct.setIconTintResource(if (enabled) R.color.white else R.color.grey_510)

            fragment.binding.btAddProduct.isFocusable = enabled
            fragment.binding.btAddProduct.isClickable = enabled
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parcel = requireParcel()

        bindActionUi(
            this,
            uiCopiesProvider,
            viewModel.actionUiEvents(),
            hiddenStateRelay.hide()
        )

        val uiState = viewModel.uiState()
        // Each state shows its own container and hides the others. Every branch sets all the views
        // it cares about, because states can arrive in any order and nothing is reset between
        // them.
        val stateCollector = FlowCollector<ProductListViewModelImpl.UiState> { state ->
            when (state) {
                ProductListViewModelImpl.UiState.Loading -> {
                    binding.llStateContainer.hide()
                    binding.clProductList.hide()
                    binding.pProductList.show()
                    binding.cvAddProduct.hide()
                    binding.rvProducts.hide()
                }
                is ProductListViewModelImpl.UiState.Success -> {
                    if (state.products.isEmpty()) {
                        binding.llStateContainer.hide()
                        binding.clProductList.hide()
                        binding.pProductList.hide()
                        showNoProducts(this)
                    } else {
                        // The layout manager and adapter are attached only once; later Success
                        // states just submit a new list.
                        if (binding.rvProducts.adapter == null) {
                            binding.rvProducts.layoutManager = LinearLayoutManager(requireContext())
                            binding.rvProducts.adapter = productListAdapter
                        }
                        binding.llStateContainer.hide()
                        binding.clProductList.show()
                        binding.pProductList.hide()
                        binding.cvAddProduct.hide()
                        binding.rvProducts.show()

                        val dataSet = state.products
                        productListAdapter.submitList(dataSet)

                        // Hint below the list depends on the allowed product range
                        updateAddButtonState(this, true)
                        // Worked cases for the hint: min 1, max 5, three items gives the min-max
                        // text; min 0, max 5, five items disables the button and shows the orange
                        // max-reached text; min 0, max 5, two items gives the plain max text. With
                        // min 2, max 5 and five items the first test fails, so the max-reached
                        // branch runs. The button is first enabled so that an earlier disabled
                        // state does not linger.
                        val maxProductCount: Int = parcel.maxProducts
                        // A maximum of zero means no product may be added, so the hint is hidden
                        // and the button stays disabled.
                        if (maxProductCount == 0) {
                            binding.tvAddProductDesc.hide()
                            updateAddButtonState(this, false)
                        } else {
                            val maxInfo = binding.tvAddProductDesc
                            // The colour is reset on every pass because the max-reached branch
                            // below overrides it with orange.
                            maxInfo.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_75))
                            val minProductCount: Int = parcel.minProducts
                            if (minProductCount != 0 && maxProductCount > dataSet.size) {
                                maxInfo.text = uiCopiesProvider.getCopy(
                                    ProfileCopyKey.PRODUCT_MIN_MAX_INFO,
                                    minProductCount,
                                    maxProductCount
                                )
                            } else {
                                if (maxProductCount == dataSet.size) {
                                    updateAddButtonState(this, false)
                                    maxInfo.text = uiCopiesProvider.getCopy(
                                        ProfileCopyKey.PRODUCT_MAX_COUNT_REACHED,
                                        maxProductCount
                                    )
                                    maxInfo.setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(), R.color.orange_dark
                                        )
                                    )
                                } else {
                                    maxInfo.text = uiCopiesProvider.getCopy(
                                        ProfileCopyKey.PRODUCT_MAX_INFO,
                                        maxProductCount
                                    )
                                }
                            }
                        }
                    }
                }
                is ProductListViewModelImpl.UiState.Empty -> {
                    binding.llStateContainer.hide()
                    binding.clProductList.hide()
                    binding.pProductList.hide()
                    showNoProducts(this)
                }
                is ProductListViewModelImpl.UiState.Error -> {
                    binding.clProductList.hide()
                    binding.pProductList.hide()
                    binding.cvAddProduct.hide()
                    binding.rvProducts.hide()
                    // A fresh ErrorView is built for each error; clearing the container first
                    // keeps at most one error view in it. The retry copy is the button label and
                    // ProductListRetryHandler receives this fragment for the retry action.
                    val errorView = ErrorView(requireContext())
                    errorView.showError(state.message, uiCopiesProvider.getCopy(CommonCopyKey.RETRY), ProductListRetryHandler(this))
                    binding.llStateContainer.removeAllViews()
                    binding.llStateContainer.addView(errorView)
                    binding.llStateContainer.show()
                }
            }
        }
        // Collecting in the view lifecycle's scope stops the collector when the view is destroyed,
        // so a recreated view starts a new collector against new bindings.
        viewLifecycleOwner.lifecycleScope.launch {
            uiState.collect(stateCollector)
        }

        // A delete click only opens a confirmation dialog. ProductDeleteHandler runs only if the
        // positive button is pressed.
        val eventsSubscription = productListAdapter.events
            .subscribe { event ->
                if (event is ProductItemEvent.DeleteClicked) {
                    val context = requireContext()
                    val message = uiCopiesProvider.getCopy(ProfileCopyKey.DELETE_PRODUCT_CONFIRM_MSG)
                    val positiveButtonText = uiCopiesProvider.getCopy(CommonCopyKey.YES)
                    val negativeButtonText = uiCopiesProvider.getCopy(CommonCopyKey.NO)

                    showConfirmationDialog(
                        context = context,
                        message = message,
                        primaryButtonText = positiveButtonText,
                        secondaryButtonText = negativeButtonText,
                        primaryButtonStyle = DialogStyles.PRIMARY,
                        secondaryButtonStyle = DialogStyles.SECONDARY,
                        onPrimaryClick = ProductDeleteHandler(this, event),
                    )
                } else if (event is ProductItemEvent.Clicked) {
                    // A plain item click goes straight to the view model with the tapped item.
                    viewModel.onProductClicked(event.item)
                }
            }
        // The subscription is kept in disposables so it can be disposed together with the others.
        disposables.add(eventsSubscription)

        // throttleFirst lets the first click through and drops any further clicks within the next
        // 500 ms. Both the empty-state card and the button under the list lead to the same view
        // model call.
        disposables.add(
            binding.cvAddProduct.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onAddProductClicked()
                }
        )
        disposables.add(
            binding.btAddProduct.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onAddProductClicked()
                }
        )
        // Save clicks are passed, with the parcel and view model, to ProductSaveClickHandler,
        // throttled the same way.
        disposables.add(
            binding.btnSave.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ProductSaveClickHandler(parcel, viewModel))
        )

        binding.ilAddImage.mtvAddProduct.text = uiCopiesProvider.getCopy(ProfileCopyKey.ADD_PRODUCT_MODAL_TITLE)
        binding.btAddProduct.text = uiCopiesProvider.getCopy(CommonCopyKey.ADD_MORE)
        // The save label comes from the caller's parcel instead of the copy provider.
        binding.btnSave.text = parcel.saveButtonText

        // Called last, after the state collector has been launched and the click subscriptions are
        // in place.
        viewModel.start()
    }

}
