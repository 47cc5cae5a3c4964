/*
 * Renders a speaker's details screen. It looks up the layout's views by ID and wraps them in a
 * binding object. It then collects three view-model flows on the view lifecycle scope: the screen
 * state, the bookmark and notes state, and URLs to open. Clicks on favourite, notes, back, the
 * social media link and session rows go through RxJava streams into the view model or the back
 * dispatcher, and every subscription is added to the inherited `disposables`. The arguments parcel
 * is read last, so all collectors and click subscriptions are registered before `setArgs` hands
 * the view model its input.
 */
package app.speaker.details

import app.uiactions.FragmentActionUi
import app.uiactions.FragmentActionEvent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.args.ScreenArgs
import app.ui.BaseFragment
import app.speaker.bindings.SpeakerInfoBinding
import androidx.viewbinding.ViewBindings
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.ErrorView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.norrovan.base.views.DescriptionTextView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import app.screen.ScreenController
import app.copies.UiCopyKey
import app.copies.UiCopiesProvider
import databinding.FragmentSpeakerDetailsBinding
import java.util.concurrent.TimeUnit
import app.speaker.SpeakerDetailsArgs
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.launch
import speaker.SpeakerUiCopy
import speakerinfo.SpeakerInfoBinder
import app.util.DialogUtils
import app.views.ViewVisibility

class SpeakerDetailsFragment : BaseFragment(R.layout.fragment_speaker_details), FragmentActionUi {

    /**
     * Receives every `bindActionUi` call, so action events from the view model are handled by this
     * helper rather than by the fragment itself.
     */
    private val actionUiHelper: FragmentActionUiHelper = FragmentActionUiHelper()
    /**
     * One adapter lives as long as the fragment instance. It is attached to the RecyclerView only
     * on the first Content state. Its `sessionClicks` stream emits the clicked row position.
     */
    private val sessionAdapter: SessionAdapter = SessionAdapter(disposables)

    private val viewModel by viewModelLazy(SpeakerDetailsViewModel::class.java)

    override val controller: ScreenController? get() = null

    /**
     * Both animations are loaded in `onViewCreated`, so reading them before that throws. The
     * bookmark collector shares the same two objects between `ivFav` and `ivNotes`.
     */
    private lateinit var scaleInAnimation: Animation
    private lateinit var scaleOutAnimation: Animation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in_fade)
        scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out_fade)

        // Bind views; every view with an ID is required
        val gData = ViewBindings.findChildViewById<Group>(view, R.id.gData) ?: throw missingView(view, R.id.gData)
        // This is an included layout, so it is found as a plain View and then wrapped by
        // `SpeakerInfoBinding`, which the Content branch passes to `SpeakerInfoBinder`.
        val ilSpeakerInfo = ViewBindings.findChildViewById<View>(view, R.id.ilSpeakerInfo)
            ?: throw missingView(view, R.id.ilSpeakerInfo)
        val speakerInfo = SpeakerInfoBinding.bind(ilSpeakerInfo)
        val ivBack = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.iv_back)
            ?: throw missingView(view, R.id.iv_back)
        val ivFav = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivFav)
            ?: throw missingView(view, R.id.ivFav)
        val ivNotes = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivNotes)
            ?: throw missingView(view, R.id.ivNotes)
        // The scroll view is looked up only so a missing view fails early. The result is discarded
        // and is not part of the binding.
        ViewBindings.findChildViewById<NestedScrollView>(view, R.id.nsvData) ?: throw missingView(view, R.id.nsvData)
        val pLoadingView = ViewBindings.findChildViewById<PradarshanLoadingView>(view, R.id.pLoadingView)
            ?: throw missingView(view, R.id.pLoadingView)
        val rlSpeakerDetailStateContainer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rlSpeakerDetailStateContainer)
            ?: throw missingView(view, R.id.rlSpeakerDetailStateContainer)
        val rvSessionContainer = ViewBindings.findChildViewById<RecyclerView>(view, R.id.rvSessionContainer)
            ?: throw missingView(view, R.id.rvSessionContainer)
        val toolbar = ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar) ?: throw missingView(view, R.id.toolbar)
        val topGreenView = ViewBindings.findChildViewById<View>(view, R.id.topGreenView)
            ?: throw missingView(view, R.id.topGreenView)
        val tvDesc = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvDesc)
            ?: throw missingView(view, R.id.tvDesc)
        val tvEventAgendaDetailScreenTitle = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvEventAgendaDetailScreenTitle)
            ?: throw missingView(view, R.id.tvEventAgendaDetailScreenTitle)
        val tvSessionName = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvSessionName)
            ?: throw missingView(view, R.id.tvSessionName)
        val vBottomGradient = ViewBindings.findChildViewById<View>(view, R.id.vBottomGradient)
            ?: throw missingView(view, R.id.vBottomGradient)
        // The arguments are positional and must follow the constructor's order. The root cast
        // throws ClassCastException if the layout root is not a ConstraintLayout.
        val binding = FragmentSpeakerDetailsBinding(
            view as ConstraintLayout,
            gData,
            speakerInfo,
            ivBack,
            ivFav,
            ivNotes,
            pLoadingView,
            rlSpeakerDetailStateContainer,
            rvSessionContainer,
            toolbar,
            topGreenView,
            tvDesc,
            tvEventAgendaDetailScreenTitle,
            tvSessionName,
            vBottomGradient
        )

        // Observe view state
        val speakerState = viewModel.speakerState()
        // Collection runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed, even if the fragment instance stays alive.
        viewLifecycleOwner.lifecycleScope.launch {
            speakerState.collect(object : kotlinx.coroutines.flow.FlowCollector<SpeakerDetailsState.ViewState> {
                override suspend fun emit(value: SpeakerDetailsState.ViewState) {
                    // Every branch sets the visibility of the loading view, the state container,
                    // `gData`, `ivFav` and `ivNotes`, so the screen reflects only the latest
                    // state, whatever came before.
                    when (value) {
                        is SpeakerDetailsState.ViewState.Content -> {
                            SpeakerInfoBinder.bind(
                                binding.ilSpeakerInfo,
                                value.imageUrl,
                                value.name,
                                value.designation,
                                value.organisation,
                                value.socialMediaUrl
                            )
                            binding.tvDesc.setDescription(
                                value.description,
                                this@SpeakerDetailsFragment.lifecycleScope,
                                childFragmentManager
                            )

                            // The title is always built from `firstName`, but it is only assigned
                            // when sessions exist. With an empty list, `tvSessionName` keeps
                            // whatever text it already had.
                            val title = uiCopiesProvider.getCopy(SpeakerUiCopy.SPEAKER_SESSION_TITLE, value.firstName)

                            if (value.sessions.isNotEmpty()) {
                                binding.tvSessionName.text = title
                            }

                            // Setup RecyclerView if not already set
                            if (binding.rvSessionContainer.adapter == null) {
                                binding.rvSessionContainer.layoutManager = LinearLayoutManager(requireContext())
                                binding.rvSessionContainer.adapter = sessionAdapter
                                binding.rvSessionContainer.isNestedScrollingEnabled = false
                            }

                            sessionAdapter.submitList(value.sessions)

                            ViewVisibility.hide(binding.pLoadingView)
                            ViewVisibility.hide(binding.rlSpeakerDetailStateContainer)
                            ViewVisibility.show(binding.gData)
                            ViewVisibility.show(binding.ivFav)
                            ViewVisibility.show(binding.ivNotes)
                        }

                        is SpeakerDetailsState.ViewState.Loading -> {
                            ViewVisibility.hide(binding.rlSpeakerDetailStateContainer)
                            ViewVisibility.show(binding.pLoadingView)
                            ViewVisibility.hide(binding.gData)
                            ViewVisibility.hide(binding.ivFav)
                            ViewVisibility.hide(binding.ivNotes)
                        }

                        is SpeakerDetailsState.ViewState.Empty -> {
                            // Old children are removed first, so repeated Empty or Error states do
                            // not stack error views in the container.
                            binding.rlSpeakerDetailStateContainer.removeAllViews()
                            ErrorView(requireContext()).apply {
                                binding.rlSpeakerDetailStateContainer.addView(this)
                            }
                            // The text view is found through the container after the ErrorView has
                            // been added, so it must be a descendant of ErrorView for this lookup
                            // to succeed.
                            binding.rlSpeakerDetailStateContainer.findViewById<TextView>(R.id.tvErrorText2).text =
                                uiCopiesProvider.getCopy(UiCopyKey.NO_RESULT_FOUND)

                            // An empty result offers no retry, so the ErrorView's retry button is
                            // hidden here, unlike in the Error branch.
                            ViewVisibility.hide(binding.rlSpeakerDetailStateContainer.findViewById<View>(R.id.bErrorRetry))

                            ViewVisibility.show(binding.rlSpeakerDetailStateContainer)
                            ViewVisibility.hide(binding.gData)
                            ViewVisibility.hide(binding.pLoadingView)
                            ViewVisibility.hide(binding.ivFav)
                            ViewVisibility.hide(binding.ivNotes)
                        }

                        is SpeakerDetailsState.ViewState.Error -> {
                            // Like the Empty branch, this clears the container before adding a
                            // fresh ErrorView.
                            binding.rlSpeakerDetailStateContainer.removeAllViews()
                            ErrorView(requireContext()).apply {
                                // The retry listener gets the fragment itself. The message comes
                                // from the state, and the button label comes from the copies
                                // provider.
                                showError(
                                    value.message,
                                    uiCopiesProvider.getCopy(UiCopyKey.RETRY),
                                    RetryClickListener(this@SpeakerDetailsFragment)
                                )
                                binding.rlSpeakerDetailStateContainer.addView(this)
                            }
                            ViewVisibility.show(binding.rlSpeakerDetailStateContainer)
                            ViewVisibility.hide(binding.pLoadingView)
                            ViewVisibility.hide(binding.gData)
                            ViewVisibility.hide(binding.ivFav)
                            ViewVisibility.hide(binding.ivNotes)
                        }
                    }
                }
            })
        }

        // Observe UI actions
        bindActionUi(this, uiCopiesProvider, viewModel.actions(), hiddenStateRelay)

        // Observe bookmark and notes
        val bookmarkState = viewModel.bookmarkState()
        viewLifecycleOwner.lifecycleScope.launch {
            bookmarkState.collect(object : kotlinx.coroutines.flow.FlowCollector<SpeakerDetailsState.BookmarkState?> {
                override suspend fun emit(value: SpeakerDetailsState.BookmarkState?) {
                    // A null value means there is nothing to render yet, so the icons keep their
                    // current images.
                    value ?: return

                    // A filled icon pairs with the scale-out animation and an empty one with
                    // scale-in. For example, isBookmarked=true with animateBookmark=true shows
                    // `ic_bookmark` and plays `scale_out_fade`. With animateBookmark=false, only
                    // the icon changes.
                    val bookmarkAnimation = if (value.isBookmarked) {
                        binding.ivFav.setImageResource(R.drawable.ic_bookmark)
                        scaleOutAnimation
                    } else {
                        binding.ivFav.setImageResource(R.drawable.ic_bookmark_border)
                        scaleInAnimation
                    }
                    if (value.animateBookmark) binding.ivFav.startAnimation(bookmarkAnimation)

                    // The notes icon follows the same rule, driven by its own `hasNotes` and
                    // `animateNotes` flags.
                    val notesAnimation = if (value.hasNotes) {
                        binding.ivNotes.setImageResource(R.drawable.ic_note_filled)
                        scaleOutAnimation
                    } else {
                        binding.ivNotes.setImageResource(R.drawable.ic_note)
                        scaleInAnimation
                    }
                    if (value.animateNotes) binding.ivNotes.startAnimation(notesAnimation)
                }
            })
        }

        // UI interactions with debounce
        val debounceMs = 500L
        // `throttleFirst` lets the first click through and drops any others within 500 ms of it.
        // For example, taps at 0, 300 and 600 ms yield clicks at 0 and 600.
        val favouriteClicks = binding.ivFav.clicks().throttleFirst(debounceMs, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val favouriteObserver = favouriteClicks.subscribe { viewModel.onFavouriteClicked() }
        disposables.add(favouriteObserver)

        val notesClicks = binding.ivNotes.clicks().throttleFirst(debounceMs, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val notesObserver = notesClicks.subscribe { viewModel.onNotesClicked() }
        disposables.add(notesObserver)

        // Session clicks are not throttled. Each emitted position is forwarded to the view model
        // unchanged.
        val sessionClicks = sessionAdapter.sessionClicks
            .observeOn(AndroidSchedulers.mainThread())
        val sessionObserver = sessionClicks.subscribe { position -> viewModel.onSessionClicked(position) }
        disposables.add(sessionObserver)

        // The back stream has no `observeOn`. If the fragment is detached and `activity` is null,
        // the click does nothing.
        val backClicks = binding.ivBack.clicks().throttleFirst(debounceMs, TimeUnit.MILLISECONDS)
        val backObserver = backClicks.subscribe(
            { activity?.onBackPressedDispatcher?.onBackPressed() }
        )
        disposables.add(backObserver)

        // The social media link lives inside the included speaker-info layout, and its clicks get
        // the same 500 ms throttle.
        val socialMediaUrlClicks = binding.ilSpeakerInfo.tvSocialMediaUrl.clicks()
            .throttleFirst(debounceMs, TimeUnit.MILLISECONDS)
        val socialMediaUrlObserver = socialMediaUrlClicks.subscribe { viewModel.onSocialMediaUrlClicked() }
        disposables.add(socialMediaUrlObserver)

        // Open URLs emitted by the view model
        val urlEvents = viewModel.urlEvents()
        // Each emitted string is opened through `DialogUtils` using the current context and the
        // child fragment manager. `requireContext` throws if the fragment is detached when a URL
        // arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            urlEvents.collect(object : kotlinx.coroutines.flow.FlowCollector<String> {
                override suspend fun emit(value: String) {
                    DialogUtils.openUrl(requireContext(), childFragmentManager, value)
                }
            })
        }

        // Load speaker data from the arguments parcel
        val argsName = SpeakerDetailsArgs::class.java.name
        // The arguments must hold a parcel keyed by the SpeakerDetailsArgs class name. A missing key or
        // missing arguments fails here with an error that names both classes.
        val args = arguments?.takeIf { it.containsKey(argsName) }
            ?.let { requireArguments().getParcelable<ScreenArgs>(argsName) }
            ?: error("Parcel ${SpeakerDetailsArgs::class.java.name} not found in ${SpeakerDetailsFragment::class.java.name}")
        // A parcel of a different ScreenArgs type under this key fails this cast with
        // ClassCastException.
        viewModel.setArgs(args as SpeakerDetailsArgs)
    }

    /**
     * The message uses the resource name so the failing ID can be read directly. An ID unknown to
     * the resources makes `getResourceName` throw instead.
     */
    private fun missingView(view: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    /**
     * Called from `onViewCreated` with the view model's action stream and `hiddenStateRelay`. All
     * the work is forwarded to `actionUiHelper`.
     */
    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) {
        actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
    }
}
