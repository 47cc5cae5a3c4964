/*
 * Shows a feedback form: a dynamic form that FormBuilderContract builds inside
 * llDynamicFormFormContainer, above which sits one header section chosen by the kind of
 * FeedbackHostState. onViewCreated creates the presenter, starts the view model with the
 * parcelable arguments, and then loads form data and binds the header from each state it gets.
 * Leaving the form, whether through onNavigateBack or the presenter's goBackAction, goes through
 * handleBackPress, which asks for confirmation while the form is dirty. Because presenter is
 * lateinit, handleBackPress and validateForm can only run after onViewCreated has assigned it.
 */
package feedback.form

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.ui.BaseFragment
import app.uiactions.ErrorDisplayHost
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHostState
import com.shoptalk.eu.mobile.R
import extensions.bindCopy
import app.dialogs.DialogStyles
import formbuilder.observeFormNavigation
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import app.extensions.hide
import app.extensions.show
import app.extensions.showConfirmationDialog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import formbuilder.FormNavigationHandler
import app.viewbinding.viewBindings
import databinding.FragmentFeedbackFormBinding
import app.screen.ScreenController
import app.copies.UiCopyKey
import app.formbuilder.ui.FormBuilderContract

/**
 * ErrorDisplayHost is implemented by delegation to FragmentActionErrorUiHelper, which is where the
 * showError call in validateForm comes from.
 */
class FeedbackFormFragment : BaseFragment(R.layout.fragment_feedback_form),
    ErrorDisplayHost by FragmentActionErrorUiHelper(), FormNavigationHandler {

    private val viewModel by viewModelLazy(FeedbackFormViewModel::class.java)
    private val binding by viewBindings(FragmentFeedbackFormBinding::bind)
    /**
     * This screen never supplies a controller; the getter returns null on every read.
     */
    override val controller: ScreenController?
        get() = null

    /**
     * The presenter gets this lambda as goBackAction, so going back from inside the form takes the
     * same path as onNavigateBack.
     */
    private val onBackPressedAction = {
        handleBackPress(this@FeedbackFormFragment)
    }

    override fun onNavigateBack() {
        handleBackPress(this)
    }

    /**
     * The result depends on presenter.isDirty(). When it is dirty, leaving is deferred to
     * LeaveFormAction on the dialog's primary button. When it is not, the presenter is reset and
     * the back press is forwarded to the activity. If the fragment has no activity, the safe calls
     * make that forward do nothing.
     */
    private fun handleBackPress(fragment:BaseFragment){
        if (presenter.isDirty()){
            showConfirmationDialog(
                fragment.requireContext(),
                message = uiCopiesProvider.getCopy(UiCopyKey.UNSAVED_CHANGES_LOST_CONFIRMATION),
                primaryButtonText = uiCopiesProvider.getCopy(UiCopyKey.YES),
                secondaryButtonText = uiCopiesProvider.getCopy(UiCopyKey.NO),
                primaryButtonStyle = DialogStyles.PRIMARY,
                secondaryButtonStyle = DialogStyles.SECONDARY,
                onPrimaryClick = LeaveFormAction(this, fragment)
            )
        } else {
            // The reset happens before dispatching, so the form state is cleared before navigation
            // moves on.
            presenter.reset()
            fragment.activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Returns true only when the presenter reports no error tag. Otherwise it moves the first
     * erroneous field into view and shows a message.
     */
    override fun validateForm():Boolean {
        val firstErrorTag = presenter.firstErrorTag()
        if (firstErrorTag == null)
            return true
        else {
            // The lookup may yield null when no child carries the tag, which is why the type is
            // nullable.
            val errorView = binding.llDynamicFormFormContainer.findViewWithTag<View?>(firstErrorTag)
            // The error view is passed as both the child and the focused view, so the container's
            // parents are asked to bring that field into focus.
            binding.llDynamicFormFormContainer.requestChildFocus(errorView,errorView)
            val textContent = uiCopiesProvider.getCopy(UiCopyKey.MESSAGE_IF_ERROR_IN_FORM)
            // The error uses the fragment's hiddenStateRelay, the form-error copy and an OK
            // button; the last argument is left null.
            showError(
                this,
                this@FeedbackFormFragment.hiddenStateRelay,
                textContent,
                uiCopiesProvider.getCopy(UiCopyKey.OK),
                null
            )
            // false tells the caller the form is not ready to submit.
            return false
        }
    }

    /**
     * Built for each view in onViewCreated because it reads the form container from the binding,
     * which belongs to that view.
     */
    private lateinit var presenter: FormBuilderContract

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = FormBuilderContract(
            owner = this@FeedbackFormFragment,
            disposableHolder = disposables,
            container = binding.llDynamicFormFormContainer,
            uiDataProvider = viewModel.uiDataProvider,
            uiCopiesProvider = uiCopiesProvider,
            store = store,
            goBackAction = onBackPressedAction
        )
        // This throws if the arguments bundle is missing, or if it has no parcelable under the
        // FeedbackFormArgs class name.
        viewModel.start(requireNotNull(requireArguments().getParcelable(FeedbackFormArgs::class.java.name)))
        observeFormNavigation(requireActivity(), this, FormNavigationObserver(this, this))

        // When the flow already holds a cached state, it is used synchronously and no collector is
        // started, so later emissions are not observed on this path.
        val initialState = viewModel.hostState.replayCache.firstOrNull()
        if (initialState != null) {
            // Every load passes null as the first argument and marks the request as not ready.
            presenter.load(null, data = initialState.formData(), isRequestReady = false)
            bindState(initialState)
        } else {
            val hostState = viewModel.hostState
            val collector = FlowCollector<FeedbackHostState> {
                presenter.load(null, data = it.formData(), isRequestReady = false)
                bindState(it)
            }
            // Collection is bound to the view's lifecycle scope, so it stops when the view is
            // destroyed; each emission reloads the form and rebinds the header.
            viewLifecycleOwner.lifecycleScope.launch {
                hostState.collect(collector)
            }
        }

    }

    /**
     * All five header includes are hidden first, so after any call exactly one is visible.
     * EventProgram and Program share the same include.
     */
    private fun bindState(behaviour: FeedbackHostState) {
        binding.ilEventProgram.root.hide()
        binding.ilMeetingIndividual.root.hide()
        binding.ilMeetingOrganization.root.hide()
        binding.ilTabletalk.root.hide()
        binding.ilActivity.root.hide()
        when (behaviour) {
            is FeedbackHostState.EventProgram -> {
                binding.ilEventProgram.root.show()
                binding.ilEventProgram.tvName.text = behaviour.name
            }
            is FeedbackHostState.Program -> {
                binding.ilEventProgram.root.show()
                binding.ilEventProgram.tvName.text = behaviour.name
            }
            is FeedbackHostState.MeetingIndividual -> {
                binding.ilMeetingIndividual.root.show()
                binding.ilMeetingIndividual.apply {
                    val state = behaviour.participant
                    tvDateAndTime.text = state.dateAndTime
                    ilParticipant.bind(behaviour.participant)
                    tvProgramName.text = behaviour.programName
                    // The no-show label and its padding view are shown or hidden together.
                    if (behaviour.noShow) {
                        tvNoShow.show()
                        vNoShowPadding.show()
                        tvNoShow.text = behaviour.noShowCopy
                    } else {
                        tvNoShow.hide()
                        vNoShowPadding.hide()
                    }
                    // The copy is resolved through uiCopiesProvider by subType instead of being
                    // set as raw text.
                    tvSubType.bindCopy(uiCopiesProvider, behaviour.subType)
                }
            }
            is FeedbackHostState.MeetingOrganization -> {
                binding.ilMeetingOrganization.root.show()
                binding.ilMeetingOrganization.apply {
                    val state = behaviour.organization
                    tvDateAndTime.text = state.dateAndTime
                    tvOrganizationName.text = state.organizationFullName
                    tvProgramName.text = behaviour.programName
                    if (behaviour.noShow) {
                        tvNoShow.show()
                        tvNoShow.text = behaviour.noShowCopy
                    } else {
                        tvNoShow.hide()
                    }
                    tvSubType.bindCopy(uiCopiesProvider, behaviour.subType)
                }
            }
            is FeedbackHostState.Tabletalk -> {
                binding.ilTabletalk.root.show()
                binding.ilTabletalk.apply {
                    tvTopic.text = behaviour.talk.title
                    tvDateAndTime.text = behaviour.eventDateTime
                    // Speaker label in grey, followed by the talk's speaker
                    val speakerText = SpannableBuilder()
                    val prefix = "${behaviour.speaker}: "
                    val prefixStyle = SpannableTextBuilder()
                    prefixStyle.setForegroundColor(ContextCompat.getColor(root.context, R.color.grey_22))
                    speakerText.appendStyled(prefixStyle, prefix)
                    // The speaker's name is appended to the plain content with no style, so only
                    // the prefix is grey.
                    speakerText.content.append(behaviour.talk.speaker)
                    tvProgramName.text = speakerText.build()
                    // programName is resolved as a copy key here, unlike the other branches, which
                    // set it as plain text.
                    tvSubType.bindCopy(uiCopiesProvider,behaviour.programName)
                }
            }
            is FeedbackHostState.ActivityItem -> {
                binding.ilActivity.root.show()
                binding.ilActivity.apply {
                    tvActivityName.text = behaviour.activityName
                    tvProgramName.text = behaviour.programName
                    tvDateAndTime.text = behaviour.dateAndTime
                    // The location view is shown before the check so that a hide from an earlier
                    // bind with an empty location is undone; for example, an empty location hides
                    // it again, and a non-empty one shows it with its text.
                    tvActivityLocation.show()
                    if (behaviour.location.isNotEmpty())
                        tvActivityLocation.text = behaviour.location
                    else
                        tvActivityLocation.hide()
                    if (behaviour.noShow) {
                        tvNoShow.show()
                        tvNoShow.text = behaviour.noShowCopy
                    } else {
                        tvNoShow.hide()
                    }
                }
            }
        }
    }

    companion object
}
