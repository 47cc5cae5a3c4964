/*
 * Displays a tabletalk's details on an accept/reject screen. It inflates the layout, binds its
 * views through LayoutBinder, and starts the view model with the parcelable arguments. It then
 * renders each emitted list of UI items: suggested questions become one numbered spannable text,
 * and tentative participants fill a RecyclerView. A separate tooltip flow shows a balloon under an
 * image inside a participant row. The loading view is swapped for the scroll content once an item
 * has been rendered.
 */
package acceptreject

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.shoptalk.eu.mobile.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import kotlinx.coroutines.flow.FlowCollector
import app.copies.CopyTextKey
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import app.acceptreject.TabletalkDetailsArgs
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import app.ui.BaseFragment
import androidx.viewbinding.ViewBindings
import compat.ColorCompat
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import bullets.NumberedBullet
import acceptreject.databinding.FragmentAcceptRejectTabletalkDetailsBinding
import app.extensions.hide
import app.extensions.show
import ui.participants.ParticipantListAdapter
import app.screen.ScreenController
import app.viewbinding.viewBinding

class AcceptRejectTabletalkDetailsFragment : BaseFragment() {

    companion object

    /**
     * The single view model supplies the start call, the items and tooltips flows, and the actions
     * stream used below.
     */
    private val viewModel by viewModelLazy(TabletalkDetailsViewModel::class.java)

    /**
     * The binding is created by LayoutBinder.BINDER from the fragment's root view, so a missing
     * required view fails on first access rather than at inflation.
     */
    private val binding by viewBinding(LayoutBinder.BINDER)

    /**
     * Returns null, so this fragment supplies no ScreenController to BaseFragment.
     */
    override val controller: ScreenController? get() = null

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view; the
        // container only supplies layout params.
        return inflater.inflate(
            R.layout.fragment_accept_reject_tabletalk_details, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers start to a later main-thread message, after both collectors below have
        // been launched. The arguments are keyed by the args class name, and the !! throws if they
        // are absent.
        view.post {
            viewModel.start(requireArguments().getParcelable(TabletalkDetailsArgs::class.java.name)!!)
        }
        // Null item lists are skipped, and a fresh UiStateHandler renders each non-null list.
        // Collection is tied to the view lifecycle, so it ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.items.filterNotNull().collect { UiStateHandler()(it) } }
        // Tooltip values must be Triples, because BalloonCollector casts every emission.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.tooltips.collect(BalloonCollector()) }
        binding.ivCloseTableTalkDetailView.setOnClickListener { closeScreen() }
        // The add-participant button is not part of the binding, so it is looked up directly. Its
        // dialog is hosted in the child fragment manager, tagged with the class name.
        view.findViewById<View>(R.id.btnAddParticipant).setOnClickListener {
            AddParticipantFragment().show(childFragmentManager, AddParticipantFragment::class.java.name)
        }
        FragmentActionUiHelper().bindActionUi(this, uiCopiesProvider, viewModel.actions, hiddenStateRelay)
    }

    /**
     * Handles items in list order. The loading view is hidden and the content shown after each
     * item, so an empty list leaves the loading view visible.
     */
    private inner class UiStateHandler : (List<UiItem>) -> Unit {
        override fun invoke(items: List<UiItem>) {
            items.forEach {
                when (it) {
                    is UiItem.SuggestedQuestions -> {
                        // An empty question list hides both the label and the text instead of
                        // showing an empty block.
                        if (it.questions.isNotEmpty()) {
                            val builder = SpannableBuilder()
                            it.questions.forEachIndexed { index, question ->
                                val textBuilder = SpannableTextBuilder()
                                val topPadding = resources.getDimensionPixelOffset(R.dimen._12dp)
                                val bottomPadding = resources.getDimensionPixelOffset(R.dimen._25dp)
                                // Bullets are numbered from the list index plus one, so three
                                // questions are labelled "1.", "2." and "3.".
                                textBuilder.spans.add(NumberedBullet(NumberedBullet.Margins(topPadding, bottomPadding), "${index + 1}."))
                                textBuilder.setForegroundColor(ColorCompat.ColorResolver.resolve(requireContext(), R.color.blue_520))
                                builder.add(textBuilder)
                                builder.content.append(question)
                                builder.applyStyle()
                                // Two line breaks separate questions, and none follow the last one
                                // inside the loop. With three questions this gives four breaks
                                // between them, plus the single trailing break added after the
                                // loop.
                                if (index != it.questions.size - 1) {
                                    builder.newLine()
                                    builder.newLine()
                                }
                            }
                            builder.newLine()
                            binding.tvAcceptRejectSuggestedQuestions.text = builder.build()
                            binding.tvAcceptRejectSuggestedQuestions.show()
                            binding.tvAcceptRejectSuggestedQuestionsLabel.show()
                        } else {
                            binding.tvAcceptRejectSuggestedQuestions.hide()
                            binding.tvAcceptRejectSuggestedQuestionsLabel.hide()
                        }
                    }

                    is UiItem.TentativeParticipants -> {
                        // The participant count is passed with the copy key so the label text can
                        // depend on how many participants there are.
                        binding.tvLabel.setText(
                            uiCopiesProvider.getCopy(
                                CopyTextKey.TENTATIVE_PARTICIPANTS, it.participants.size
                            )
                        )
                        // A new adapter is created and installed on every emission. Each emission
                        // also adds one more click subscription to disposables.
                        val participantsAdapter = ParticipantListAdapter(uiCopiesProvider, disposables)
                        binding.rvAcceptRejectParticipantList.apply {
                            layoutManager = LinearLayoutManager(requireContext())
                            adapter = participantsAdapter
                            // Nested scrolling is off so the list moves with the enclosing
                            // NestedScrollView instead of scrolling on its own.
                            isNestedScrollingEnabled = false
                        }
                        participantsAdapter.submitList(it.participants)
                        disposables.add(
                            participantsAdapter.clicks.subscribe(TentativeCallback(this@AcceptRejectTabletalkDetailsFragment))
                        )
                    }
                }
                binding.pLoadingView.hide()
                binding.nsAcceptRejectTabletalkDetail.show()
            }
        }
    }

    /**
     * Each value is cast to a Triple of adapter position, HTML text and the id of an ImageView
     * inside that row; any other type throws ClassCastException. If no view holder is bound at
     * that position, for example when the row is off screen, the emission is dropped without
     * showing anything.
     */
    internal inner class BalloonCollector<T> : FlowCollector<T> {
        override suspend fun emit(value: T) {
            val (position, text, viewId) = value as Triple<Int, String, Int>
            val view =
                binding.rvAcceptRejectParticipantList.findViewHolderForAdapterPosition(position)?.itemView
            if (view != null) {
                val outValue = TypedValue()
                // With resolveRefs true, a reference is followed, so outValue.data holds the final
                // color of primaryDarkBg from the row's theme.
                view.context.theme.resolveAttribute(R.attr.primaryDarkBg, outValue, true)
                @ColorInt val color = outValue.data
                val balloon = Balloon.Builder(requireContext()).run {
                    setArrowSize(10)
                    arrowOrientation = ArrowOrientation.TOP
                    setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                    // A value of 0.5 with ALIGN_ANCHOR centres the arrow on the anchor image.
                    arrowPosition = 0.5f
                    setWidth(210)
                    setElevation(4)
                    cornerRadius = 12f
                    setDismissWhenTouchOutside(true)
                    setPadding(8)
                    setText(text)
                    textColor = ColorCompat.ColorResolver.resolve(requireContext(), android.R.color.white)
                    // The text is parsed as HTML, so markup in the emitted string is rendered.
                    textIsHtml = true
                    backgroundColor = color
                    setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                    build()
                }
                // The balloon is built even when the row lacks the given image id, but it is shown
                // only when the image is found.
                view.findViewById<ImageView>(viewId)?.let { balloon.showAlignBottom(it) }
            }
        }
    }

    /**
     * Builds the binding by hand. Each required child is looked up by id, and a
     * NullPointerException naming the missing resource is thrown when one is absent.
     */
    private class LayoutBinder : (View) -> FragmentAcceptRejectTabletalkDetailsBinding {
        companion object {
            val BINDER = LayoutBinder()
        }

        override fun invoke(root: View): FragmentAcceptRejectTabletalkDetailsBinding {
            val ivCloseTableTalkDetailView: AppCompatImageView =
                ViewBindings.findChildViewById(root, R.id.ivCloseTableTalkDetailView)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.ivCloseTableTalkDetailView))
            val nsAcceptRejectTabletalkDetail: NestedScrollView =
                ViewBindings.findChildViewById(root, R.id.nsAcceptRejectTabletalkDetail)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.nsAcceptRejectTabletalkDetail))
            val pLoadingView: PradarshanLoadingView =
                ViewBindings.findChildViewById(root, R.id.pLoadingView)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.pLoadingView))
            val rvAcceptRejectParticipantList: RecyclerView =
                ViewBindings.findChildViewById(root, R.id.rvAcceptRejectParticipantList)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.rvAcceptRejectParticipantList))
            val tvAcceptRejectSuggestedQuestions: MaterialTextView =
                ViewBindings.findChildViewById(root, R.id.tvAcceptRejectSuggestedQuestions)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.tvAcceptRejectSuggestedQuestions))
            val tvAcceptRejectSuggestedQuestionsLabel: MaterialTextView =
                ViewBindings.findChildViewById(root, R.id.tvAcceptRejectSuggestedQuestionsLabel)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.tvAcceptRejectSuggestedQuestionsLabel))
            val tvAcceptRejectTentativeParticipantsLabel: MaterialTextView =
                ViewBindings.findChildViewById(root, R.id.tvAcceptRejectTentativeParticipantsLabel)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.tvAcceptRejectTentativeParticipantsLabel))
            val tvLabel: TextView =
                ViewBindings.findChildViewById(root, R.id.tvLabel)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.tvLabel))
            // The divider is only required to exist; it is not part of the binding
            ViewBindings.findChildViewById<View>(root, R.id.vDivider)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.vDivider))
            // The root must be a ConstraintLayout; any other root type throws ClassCastException.
            return FragmentAcceptRejectTabletalkDetailsBinding(
                root as ConstraintLayout,
                ivCloseTableTalkDetailView,
                nsAcceptRejectTabletalkDetail,
                pLoadingView,
                rvAcceptRejectParticipantList,
                tvAcceptRejectSuggestedQuestions,
                tvAcceptRejectSuggestedQuestionsLabel,
                tvAcceptRejectTentativeParticipantsLabel,
                tvLabel,
            )
        }
    }

}
