package app.dravotro

import actions.FragmentActionUi
import app.uiactions.FragmentActionEvent as UiAction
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
import args.ScreenArgs
import app.ui.BaseFragment
import bindings.SpeakerInfoBinding
import com.google.android.gms.internal.measurement.u7_2
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.ErrorView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.norrovan.base.views.DescriptionTextView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import app.screen.ScreenController
import copies.CommonUiCopy
import app.copies.UiCopiesProvider
import databinding.FragmentSpeakerDetailsBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import speaker.SpeakerUiCopy
import speakerinfo.SpeakerInfoBinder
import utils.UrlOpener
import utils.ViewUtils

class DravoTroFragment : BaseFragment(R.layout.fragment_speaker_details), FragmentActionUi {

    private val actionUiHelper: FragmentActionUiHelper = FragmentActionUiHelper()
    private val sessionAdapter: SessionAdapter = SessionAdapter(disposables)

    private val viewModel by lazyViewModel(DravoTroViewModel::class.java)

    /**
     * This screen has no controller.
     */
    override fun getController(): ScreenController? = null

    private lateinit var scaleInAnimation: Animation
    private lateinit var scaleOutAnimation: Animation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both animations are loaded before any collector starts, because the bookmark collector
        // reads these lateinit fields.
        scaleInAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in_fade)
        scaleOutAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out_fade)

        // Bind views; every view with an ID is required
        val gData = d1.d_2.h<Group>(view, R.id.gData) ?: throw missingView(view, R.id.gData)
        val ilSpeakerInfo = d1.d_2.h<View>(view, R.id.ilSpeakerInfo)
            ?: throw missingView(view, R.id.ilSpeakerInfo)
        val speakerInfo = SpeakerInfoBinding.bind(ilSpeakerInfo)
        val ivBack = d1.d_2.h<AppCompatImageView>(view, R.id.iv_back)
            ?: throw missingView(view, R.id.iv_back)
        val ivFav = d1.d_2.h<AppCompatImageView>(view, R.id.ivFav)
            ?: throw missingView(view, R.id.ivFav)
        val ivNotes = d1.d_2.h<AppCompatImageView>(view, R.id.ivNotes)
            ?: throw missingView(view, R.id.ivNotes)
        // nsvData is only checked for presence and not kept, yet the layout must still contain it.
        d1.d_2.h<NestedScrollView>(view, R.id.nsvData) ?: throw missingView(view, R.id.nsvData)
        val pLoadingView = d1.d_2.h<PradarshanLoadingView>(view, R.id.pLoadingView)
            ?: throw missingView(view, R.id.pLoadingView)
        val rlSpeakerDetailStateContainer = d1.d_2.h<LinearLayout>(view, R.id.rlSpeakerDetailStateContainer)
            ?: throw missingView(view, R.id.rlSpeakerDetailStateContainer)
        val rvSessionContainer = d1.d_2.h<RecyclerView>(view, R.id.rvSessionContainer)
            ?: throw missingView(view, R.id.rvSessionContainer)
        val toolbar = d1.d_2.h<Toolbar>(view, R.id.toolbar) ?: throw missingView(view, R.id.toolbar)
        val topGreenView = d1.d_2.h<View>(view, R.id.topGreenView)
            ?: throw missingView(view, R.id.topGreenView)
        val tvDesc = d1.d_2.h<DescriptionTextView>(view, R.id.tvDesc)
            ?: throw missingView(view, R.id.tvDesc)
        val tvEventAgendaDetailScreenTitle = d1.d_2.h<MaterialTextView>(view, R.id.tvEventAgendaDetailScreenTitle)
            ?: throw missingView(view, R.id.tvEventAgendaDetailScreenTitle)
        val tvSessionName = d1.d_2.h<MaterialTextView>(view, R.id.tvSessionName)
            ?: throw missingView(view, R.id.tvSessionName)
        val vBottomGradient = d1.d_2.h<View>(view, R.id.vBottomGradient)
            ?: throw missingView(view, R.id.vBottomGradient)
        // The root view must be a ConstraintLayout, or this cast throws ClassCastException.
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
        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed and
        // never touches a destroyed binding.
        viewLifecycleOwner.lifecycleScope.launch {
            speakerState.collect(object : kotlinx.coroutines.flow.FlowCollector<DravoTroState.ViewState> {
                override suspend fun emit(value: DravoTroState.ViewState) {
                    when (value) {
                        is DravoTroState.ViewState.Content -> {
                            SpeakerInfoBinder.bind(
                                binding.ilSpeakerInfo,
                                value.imageUrl,
                                value.name,
                                value.designation,
                                value.organisation,
                                value.socialMediaUrl
                            )
                            // The description gets the fragment's scope, not the view's, along
                            // with the child fragment manager.
                            binding.tvDesc.setDescription(
                                value.description,
                                this@DravoTroFragment.lifecycleScope,
                                childFragmentManager
                            )

                            // The title is built from the speaker's first name, even when there
                            // are no sessions to title.
                            val title = uiCopiesProvider.formatCopy(SpeakerUiCopy.SPEAKER_SESSION_TITLE, value.firstName)

                            // With no sessions the title is left unset, so tvSessionName keeps
                            // whatever text it had before.
                            if (value.sessions.isNotEmpty()) {
                                binding.tvSessionName.text = title
                            }

                            // Setup RecyclerView if not already set
                            if (binding.rvSessionContainer.adapter == null) {
                                binding.rvSessionContainer.layoutManager = LinearLayoutManager(requireContext())
                                binding.rvSessionContainer.adapter = sessionAdapter
                                // Nested scrolling is off, so the list scrolls with the enclosing
                                // page rather than on its own.
                                binding.rvSessionContainer.isNestedScrollingEnabled = false
                            }

                            // The sessions go to the adapter on every Content emission, including
                            // when the list is empty.
                            sessionAdapter.B(value.sessions)

                            ViewUtils.gone(binding.pLoadingView)
                            ViewUtils.gone(binding.rlSpeakerDetailStateContainer)
                            // Each state branch sets all five views (loading, state container,
                            // data group, favourite and notes icons), so any state fully replaces
                            // the one before.
                            ViewUtils.visible(binding.gData)
                            ViewUtils.visible(binding.ivFav)
                            ViewUtils.visible(binding.ivNotes)
                        }

                        is DravoTroState.ViewState.Loading -> {
                            ViewUtils.gone(binding.rlSpeakerDetailStateContainer)
                            ViewUtils.visible(binding.pLoadingView)
                            ViewUtils.gone(binding.gData)
                            ViewUtils.gone(binding.ivFav)
                            ViewUtils.gone(binding.ivNotes)
                        }

                        is DravoTroState.ViewState.Empty -> {
                            // The container is cleared first so that repeated Empty or Error
                            // states never stack several ErrorViews.
                            binding.rlSpeakerDetailStateContainer.removeAllViews()
                            ErrorView(requireContext()).apply {
                                binding.rlSpeakerDetailStateContainer.addView(this)
                            }
                            // These lookups only work after addView, because the ids belong to the
                            // ErrorView just attached. If an id is absent, the assignment throws.
                            binding.rlSpeakerDetailStateContainer.findViewById<TextView>(R.id.tvErrorText2).text =
                                uiCopiesProvider.getCopy(CommonUiCopy.NO_RESULT_FOUND)

                            // The Empty state offers no retry, unlike the Error state.
                            ViewUtils.gone(binding.rlSpeakerDetailStateContainer.findViewById<View>(R.id.bErrorRetry))

                            ViewUtils.visible(binding.rlSpeakerDetailStateContainer)
                            ViewUtils.gone(binding.gData)
                            ViewUtils.gone(binding.pLoadingView)
                            ViewUtils.gone(binding.ivFav)
                            ViewUtils.gone(binding.ivNotes)
                        }

                        is DravoTroState.ViewState.Error -> {
                            binding.rlSpeakerDetailStateContainer.removeAllViews()
                            ErrorView(requireContext()).apply {
                                showError(
                                    value.message,
                                    uiCopiesProvider.formatCopy(CommonUiCopy.RETRY),
                                    RetryClickListener(this@DravoTroFragment)
                                )
                                binding.rlSpeakerDetailStateContainer.addView(this)
                            }
                            ViewUtils.visible(binding.rlSpeakerDetailStateContainer)
                            ViewUtils.gone(binding.pLoadingView)
                            ViewUtils.gone(binding.gData)
                            ViewUtils.gone(binding.ivFav)
                            ViewUtils.gone(binding.ivNotes)
                        }
                    }
                }
            })
        }

        // Observe UI actions
        observeActions(this, uiCopiesProvider, viewModel.actions(), u7_2.e(loadingEvents, loadingEvents))

        // Observe bookmark and notes
        val bookmarkState = viewModel.bookmarkState()
        viewLifecycleOwner.lifecycleScope.launch {
            bookmarkState.collect(object : kotlinx.coroutines.flow.FlowCollector<DravoTroState.BookmarkState?> {
                override suspend fun emit(value: DravoTroState.BookmarkState?) {
                    // A null value means there is no bookmark state yet, so neither icon is
                    // touched.
                    value ?: return

                    // A bookmarked item plays the scale-out animation and an unbookmarked one
                    // plays scale-in. The icon is always updated, but it only animates when the
                    // state asks for it.
                    val bookmarkAnimation = if (value.isBookmarked) {
                        binding.ivFav.setImageResource(R.drawable.ic_bookmark)
                        scaleOutAnimation
                    } else {
                        binding.ivFav.setImageResource(R.drawable.ic_bookmark_border)
                        scaleInAnimation
                    }
                    if (value.animateBookmark) binding.ivFav.startAnimation(bookmarkAnimation)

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
        // Favourite and notes taps pass through the same 500 ms window, so repeated taps within it
        // do not each reach the view model.
        val favouriteClicks = c5.f_2.x(binding.ivFav).o(debounceMs, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val favouriteObserver = st.e_2<Unit>({ viewModel.onFavouriteClicked() }, qt.a_2.e)
        val schedulersError = qt.a_2.e
        favouriteClicks.e(favouriteObserver)
        // Each click observer is added to disposables so that it is released together with them.
        a8.a_2.H(disposables, favouriteObserver)

        val notesClicks = c5.f_2.x(binding.ivNotes).o(debounceMs, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val notesObserver = st.e_2<Unit>({ viewModel.onNotesClicked() }, schedulersError)
        notesClicks.e(notesObserver)
        disposables.d(notesObserver)

        val sessionClicks = sessionAdapter.sessionClicks
            .l(lt.a_2.a())
        // The adapter emits a row position, which is handed to the view model unchanged.
        val sessionObserver = st.e_2<Int>({ position -> viewModel.onSessionClicked(position) }, schedulersError)
        sessionClicks.e(sessionObserver)
        disposables.d(sessionObserver)

        val backClicks = c5.f_2.x(binding.ivBack).o(debounceMs, TimeUnit.MILLISECONDS)
        val backObserver = st.e_2<Unit>(
            { activity?.onBackPressedDispatcher?.onBackPressed() },
            schedulersError
        )
        backClicks.e(backObserver)
        disposables.d(backObserver)

        val socialMediaUrlClicks = c5.f_2.x(binding.ilSpeakerInfo.tvSocialMediaUrl)
            .o(debounceMs, TimeUnit.MILLISECONDS)
        val socialMediaUrlObserver = st.e_2<Unit>({ viewModel.onSocialMediaUrlClicked() }, schedulersError)
        socialMediaUrlClicks.e(socialMediaUrlObserver)
        disposables.d(socialMediaUrlObserver)

        // Open URLs emitted by the view model
        val urlEvents = viewModel.urlEvents()
        viewLifecycleOwner.lifecycleScope.launch {
            urlEvents.collect(object : kotlinx.coroutines.flow.FlowCollector<String> {
                override suspend fun emit(value: String) {
                    // Every URL the view model emits is opened with the current context.
                    UrlOpener.open(requireContext(), childFragmentManager, value)
                }
            })
        }

        // Load speaker data from the arguments parcel
        val argsName = ChipsArgs::class.java.name
        // The arguments must hold a parcel keyed by the ChipsArgs class name. A missing key or
        // missing arguments fails here with an error that names both classes.
        val args = arguments?.takeIf { it.containsKey(argsName) }
            ?.let { requireArguments().getParcelable<ScreenArgs>(argsName) }
            ?: error("Parcel ${ChipsArgs::class.java.name} not found in ${DravoTroFragment::class.java.name}")
        // The parcel is read as ScreenArgs, so a parcel of any other ScreenArgs type throws
        // ClassCastException at this cast.
        viewModel.setArgs(args as ChipsArgs)
    }

    /**
     * The message carries the full resource name, for example "com.shoptalk.eu.mobile:id/gData",
     * rather than the raw integer id.
     */
    private fun missingView(view: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    override fun observeActions(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: jt.d_2<UiAction>,
        flag: jt.d_2<Boolean>?
    ) {
        // The work is delegated to the shared helper.
        actionUiHelper.observeActions(fragment, uiCopiesProvider, observable, flag)
    }
}
