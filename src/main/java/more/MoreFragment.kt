/*
 * Builds a profile and settings screen. It reads ProfileArgs from the fragment arguments and sends
 * throttled taps on the back button, sign-out row and profile photo either to the view model or to
 * a new MoreHostActivity. Profile state arrives as LiveData and fills the header, the photo and
 * the action list. A flow of (position, text) pairs places HTML tooltips on list rows. Every
 * observer and collector is attached before viewModel.initialize(args) is called at the end of
 * onViewCreated. Action and error UI are handed to two helper objects.
 */
package more

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import appdata.ApplicationDataProvider
import app.ui.BaseFragment
import app.screen.ScreenController
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.norrovan.databinding.FragmentMoreBinding
import com.norrovan.databinding.InfoItemBinding
import com.shoptalk.eu.mobile.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.createBalloon
import app.uiactions.ErrorDisplayHost
import app.uiactions.FragmentActionEvent
import app.uiactions.FragmentActionUi
import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.launch
import app.args.ScreenArgs
import profile.ProfileArgs
import screen.ScreenViewModel
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.viewbinding.viewBinding
import app.views.ViewVisibility
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class MoreFragment : BaseFragment(R.layout.fragment_more), FragmentActionUi, ErrorDisplayHost {

    private val viewModel: MoreViewModel by viewModelLazy(MoreViewModel::class.java)
    private val binding by viewBinding(FragmentMoreBinding::bind)

    companion object

    @Inject
    lateinit var applicationDataProviderType: ApplicationDataProvider

    /**
     * Receives the click-action stream that bindActionUi forwards near the end of onViewCreated.
     */
    private val fragmentActionUiHelper = FragmentActionUiHelper()

    /**
     * Receives every showError call unchanged.
     */
    private val fragmentActionErrorUiHelper = FragmentActionErrorUiHelper()

    override fun getScreenViewModel(): ScreenViewModel = viewModel

    override val controller: ScreenController? get() = null

    /**
     * Passes all four parameters through to the helper. This fragment calls it once per view, with
     * the view model's click actions and the hidden-state relay.
     */
    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) {
        fragmentActionUiHelper.bindActionUi(
            fragment,
            uiCopiesProvider,
            observable,
            hiddenFragmentObservable
        )
    }

    /**
     * Lazy and owned by the fragment rather than the view. It is built on first access in
     * onViewCreated and shares the fragment's disposables. After the view is recreated, the same
     * adapter is attached to the new RecyclerView through the null-adapter check in the profile
     * observer.
     */
    private val moreAdapter by lazy {
        MoreRegActionAdapter(
            disposable = disposables
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val argsKey = ProfileArgs::class.java.name
        // The argument is stored under the ProfileArgs class name. A missing argument throws the
        // IllegalStateException below, and a parcel of another ScreenArgs type fails the
        // cast.
        val parcel: ScreenArgs? = if (arguments?.containsKey(argsKey) == true) {
            requireArguments().getParcelable(argsKey)
        } else {
            null
        }
        val args = (parcel ?: throw IllegalStateException(
            "Parcel ${ProfileArgs::class.java.name} not found in " +
                    MoreFragment::class.java.name
        )) as ProfileArgs

        // Each click emitted by a list row is passed to the view model for recording.
        moreAdapter.clicks
            .subscribeBy(onNext = { viewModel.recordInfoItemClick(it) })
            .addTo(disposables)

        // throttleFirst keeps only the first tap in each 500 ms window, so a quick double tap
        // tracks the back click and closes the screen once.
        disposables += binding.tbBack
            .clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                viewModel.trackMoreScreenBackClicked()
                closeScreen()
            })

        // Tracks the logout tap, then asks the view model to clear profile data. No navigation
        // happens here.
        disposables += binding.rlSignOut
            .clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                viewModel.trackMoreScreenLogoutClicked()
                viewModel.clearProfileData()
            })

        // The change-photo link and the profile image both open MoreHostActivity with the same
        // enter and fade-out transition. overridePendingTransition is called right after
        // startActivity so that the transition applies to that launch.
        disposables += binding.changePhoto
            .clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                val intent = Intent(requireContext(), MoreHostActivity::class.java)
                startActivity(intent)
                requireActivity().overridePendingTransition(R.anim.enter_anim, R.anim.fade_out)
            })

        disposables += binding.ivProfile
            .clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeBy(onNext = {
                val intent = Intent(requireContext(), MoreHostActivity::class.java)
                startActivity(intent)
                requireActivity().overridePendingTransition(R.anim.enter_anim, R.anim.fade_out)
            })

        // Tied to this view's lifecycle and enabled from the start, so system back runs the
        // same tracking and pop as the toolbar back button.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    viewModel.trackMoreScreenBackClicked()
                    // The label is needed because, inside the anonymous callback, a plain this
                    // refers to the OnBackPressedCallback.
                    this@MoreFragment.closeScreen()
                }
            }
        )

        // Each emission pairs an adapter position (first) with tooltip text (second). The
        // collector runs in the view lifecycle scope, so it stops when the view is destroyed.
        val infoBalloons = viewModel.infoBalloons()
        viewLifecycleOwner.lifecycleScope.launch {
            infoBalloons.collect {
                // findViewHolderForAdapterPosition returns null for a row that is not currently
                // laid out. That pair is then skipped and nothing is queued. For example, a pair
                // for position 2 shows a tooltip only if row 2 has a bound view holder.
                binding.rvRegActionContainer
                    .findViewHolderForAdapterPosition(it.first)?.itemView?.let { itemView ->
                        with(InfoItemBinding.bind(itemView)) {
                            // Resolves the theme's primaryDarkBg attribute, following references,
                            // and uses its raw data as the balloon background color.
                            val typedValue = TypedValue()
                            itemView.context.theme.resolveAttribute(
                                R.attr.primaryDarkBg,
                                typedValue,
                                true
                            )
                            val primaryColor = typedValue.data

                            val balloon = createBalloon(root.context) {
                                setArrowSize(10)
                                setArrowOrientation(ArrowOrientation.TOP)
                                setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                                setArrowPosition(0.5f)
                                setMaxWidth(320)
                                setPadding(12)
                                setTextSize(14f)
                                setCornerRadius(8f)
                                // Binds the balloon to the view lifecycle rather than the fragment
                                // lifecycle.
                                setLifecycleOwner(viewLifecycleOwner)
                                setText(it.second)
                                setTextColor(ContextCompat.getColor(
                                    root.context,
                                    android.R.color.white
                                ))
                                // The pair's text is parsed as HTML, so markup in the copy is
                                // rendered rather than shown literally.
                                setTextIsHtml(true)
                                setBackgroundColor(primaryColor)
                                setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                            }
                            // Anchors the balloon below that row's info icon.
                            balloon.showAlignBottom(ivInfo)
                        }
                    }
            }
        }

        val snackbarMessages = viewModel.snackbarMessages()
        viewLifecycleOwner.lifecycleScope.launch {
            snackbarMessages.collect {
            }
        }

        // Every emission rebinds the whole header, restarts the photo load and resubmits the list.
        // All of these steps must be safe to repeat.
        viewModel.profileState()
            .observe(viewLifecycleOwner) {
                binding.tvName.text = it.name
                binding.tvEmail.text = it.email

                val url = it.photoUrl
                // The loader is shown before each load. It is hidden in both the ready and the
                // failed callback, so a failed load does not leave it spinning.
                ViewVisibility.show(binding.ivLoader)

                ImageLoader.loadImage(
                    ImageLoaderConfig(
                        binding.ivProfile.context,
                        url,
                        -1,
                        binding.ivProfile,
                        R.drawable.ic_more_person,
                        R.drawable.ic_more_person,
                        true,
                        null,
                        null
                    ),
                    onReady = {
                        ViewVisibility.hide(binding.ivLoader)
                    },
                    onFailed = {
                        ViewVisibility.hide(binding.ivLoader)
                    }
                )

                // The layout manager and adapter are set only while the RecyclerView has no
                // adapter, which happens on the first emission for this view. Later emissions only
                // submit a new list.
                binding.rvRegActionContainer.adapter ?: run {
                    binding.rvRegActionContainer.layoutManager = LinearLayoutManager(requireContext())
                    binding.rvRegActionContainer.adapter = moreAdapter
                }

                // submitList hands the new action list to the adapter.
                moreAdapter.submitList(it.regActions)
                // The pending-approval tag follows isPendingApproval on every emission, so it can
                // be hidden again after being shown.
                if (it.isPendingApproval) {
                    ViewVisibility.show(binding.mbPendingApprovalTag)
                } else {
                    ViewVisibility.hide(binding.mbPendingApprovalTag)
                }
            }

        val uiEvents = viewModel.uiEvents()
        viewLifecycleOwner.lifecycleScope.launch {
            uiEvents.collect {
            }
        }

        // hide() passes the relay on as a plain Observable, so the helper can read hidden-state
        // changes but cannot push values into it.
        bindActionUi(
            this,
            uiCopiesProvider,
            viewModel.clickActions(),
            hiddenStateRelay.hide()
        )

        // These texts come from the provider and copy keys, not from profile state. They are set
        // once per view creation.
        binding.tvBuildInfo.text = applicationDataProviderType.buildInfo()
        binding.tvLogOut.text = uiCopiesProvider.getCopy(UiCopyKey.LOGOUT)
        binding.mbPendingApprovalTag.text =
            uiCopiesProvider.getCopy(UiCopyKey.MYEXP_DASHBOARD_REVIEW_REQUIRED)

        // Runs after every observer, collector and click subscription above is registered.
        viewModel.initialize(args)
    }

    /**
     * Delegates directly to the error helper, which receives the hidden-state stream along with
     * the message, the button copy and the optional action.
     */
    override fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?
    ) {
        fragmentActionErrorUiHelper.showError(
            fragment = fragment,
            hiddenFragmentObservable = hiddenFragmentObservable,
            errorMessage = errorMessage,
            actionButtonCopyText = actionButtonCopyText,
            onAction = onAction
        )
    }

}
