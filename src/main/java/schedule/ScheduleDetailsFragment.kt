/*
 * Shows the details of one scheduled item and forwards the user's actions on it to a
 * ScheduleViewModel. In onViewCreated it looks up every view by id and builds a ScheduleBinding by
 * hand, then reads ScheduleDetailsArgs from the fragment arguments. Next it links click streams
 * and the two adapters' event streams to view model methods, and attaches renderers to the view
 * model's flows and Rx streams. Only after all of that does it call init with the arguments. Flow
 * collectors run in the view lifecycle scope, while Rx subscriptions are added to the shared
 * disposables container.
 */
package schedule

import app.uiactions.FragmentActionEvent
import app.uiactions.ErrorDisplayHost
import app.uiactions.FragmentActionUi
import app.schedule.ScheduleTag
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ErrorView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.norrovan.base.views.DescriptionTextView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import app.args.ScreenArgs
import app.dialogs.DialogStyles
import app.ui.ErrorState
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import databinding.ActivityAgendaDataBinding
import databinding.ScheduleBinding
import app.ui.BaseFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import meetingdetail.MeetingDetailTopBinding
import app.navigation.ActivityNavigationHandler
import note.NoteBinding
import participant.ParticipantDetails
import participant.ParticipantDetailsDialog
import scheduledata.ScheduleCopyKey
import scheduledata.ScheduleDetailsArgs
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import timeslot.TimeSlotEvent
import schedule.ScheduleTimeSlotAdapter
import topbar.TopBarConfig
import app.util.DialogUtils
import app.common.ui.Wrapper
import app.screen.ScreenController
import app.extensions.hide
import app.extensions.show

class ScheduleDetailsFragment : BaseFragment(R.layout.fragment_schedule_details, 7), FragmentActionUi,
    ErrorDisplayHost {

    /**
     * lateinit, so any read before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var navigator: ActivityNavigationHandler

    /**
     * Always null, so this screen supplies no ScreenController.
     */
    override val controller: ScreenController? get() = null

    /**
     * bindActionUi delegates to this helper, which turns the view model's action events into UI.
     */
    private val actionUiHelper = FragmentActionUiHelper()
    /**
     * showError delegates to this helper.
     */
    private val errorActionUiHelper: FragmentActionErrorUiHelper = FragmentActionErrorUiHelper()
    /**
     * Created unresolved. The first getViewModel call resolves it, and later calls reuse the same
     * instance.
     */
    private val viewModelLazy: Lazy<ScheduleViewModel> = viewModelLazy(ScheduleViewModel::class.java)
    /**
     * NONE skips locking, which holds up only because every access in this class happens on the
     * main thread. The adapter receives the fragment's disposables container.
     */
    private val participantAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ScheduleParticipantAdapter(uiCopiesProvider, disposables)
    }
    /**
     * Uses the default synchronized lazy and receives the same disposables container as the
     * participant adapter.
     */
    private val timeSlotAdapter by lazy {
        ScheduleTimeSlotAdapter(disposables)
    }

    private var snackbar: Snackbar? = null

    /**
     * Runs once for each errorState emission and rebuilds the container from scratch, so repeated
     * emissions do not stack error views.
     */
    private fun renderErrorState(binding: ScheduleBinding, errorState: ErrorState?) {
        val container = binding.rlScheduleDetailCurrentStateContainer
        // Clears out the view left by the previous emission before the new ErrorView is added.
        container.removeAllViews()

        val errorView = ErrorView( requireContext() )

        // A non-null state shows the error with the retry copy, and tapping retry calls
        // onRetryClicked.
        if ( errorState != null ) {
            val retryCopy = uiCopiesProvider.get( UiCopyKey.RETRY  )
            errorView.showError(errorState, retryCopy) { getViewModel().onRetryClicked() }
            container.addView(errorView)

        } else {

            // A null state reuses ErrorView as a no-results message. It depends on ErrorView
            // containing tvErrorText2 and bErrorRetry, because if either is absent the lookup
            // gives null and the following access throws.
            container.addView(errorView)

            val noDataTv = container.findViewById<TextView>(R.id.tvErrorText2)
            noDataTv.text = uiCopiesProvider.get(UiCopyKey.NO_RESULT_FOUND)
            val retryButton = container.findViewById<View>(R.id.bErrorRetry)
            retryButton.hide()

        }

        // Both branches leave the container visible, and this method never hides it again.
        container.show()


    }

    /**
     * Anchors a Balloon tooltip to an image inside the participant row at adapter position pos.
     */
    private fun showTooltip(binding: ScheduleBinding, pos: Int, message: String, onImageId: Int) {
        // Returns silently when no view holder is bound at that position, for example when the row
        // is off screen or the adapter is not yet attached.
        val holder = binding.rvTTParticipants.findViewHolderForAdapterPosition(pos) ?: return
        val view = holder.itemView
        val themeAttrValue = TypedValue()
        // resolveRefs is true, so data holds the final colour value of the primaryDarkBg theme
        // attribute and can be passed directly as the background.
        view.context.theme.resolveAttribute(R.attr.primaryDarkBg, themeAttrValue, true)

        val backgroundColor = themeAttrValue.data
        val balloonBuilder = Balloon.Builder(requireContext()).apply {
            setArrowSize(10)
            setArrowOrientation(ArrowOrientation.TOP)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            // With ALIGN_ANCHOR, 0.5 places the arrow at the middle of the anchor.
            setArrowPosition(0.5f)
            setWidth(210)
            setPadding(8)
            setTextSize(12f)
            setCornerRadius(8f)
            setDismissWhenTouchOutside(true)
            setText(
               message
            )
            setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            // The message is rendered as HTML, so markup in the copy text is applied instead of
            // shown literally.
            setTextIsHtml(true)
            setBackgroundColor(backgroundColor)
            setBalloonAnimation(BalloonAnimation.OVERSHOOT)
        }
        val balloon = balloonBuilder.build()
        val ivCheck = view.findViewById<ImageView>(onImageId )
        // If the row has no view with onImageId, the balloon is built but never shown.
        ivCheck?.let { balloon.showAlignTop(it)   }
    }


    /**
     * Applies each optional field of the tag independently. A null field leaves the view's current
     * text, colour or background unchanged, and the view is made visible in every case.
     */
    private fun renderSubTypeDetail(binding: ScheduleBinding, subType: Wrapper<ScheduleTag>) {

        subType.value.copyKey?.let {
            binding.tvAgendaSubTypeDetail.text =  uiCopiesProvider.get( it)
        }

        // -1 marks the theme colour. For example, textColorRes = -1 resolves primaryDarkBg from
        // the theme, while a real colour resource id is read with ContextCompat.getColor.
        subType.value.textColorRes?.let { color ->
            if(color==-1){

                binding.tvAgendaSubTypeDetail.setTextColor( DialogUtils.resolveColor(requireContext(), R.attr.primaryDarkBg ))
            }else{
                binding.tvAgendaSubTypeDetail.setTextColor(  ContextCompat.getColor(requireContext(), color))

            }
        }
        subType.value.backgroundRes?.let { resId ->
            binding.tvAgendaSubTypeDetail.background =
                ContextCompat.getDrawable(requireContext(), resId )
        }

       // Runs even when every field is null, so the view can appear with whatever content it
       // already had.
       binding.tvAgendaSubTypeDetail.show()

    }


    /**
     * Forwards to actionUiHelper unchanged.
     */
    override fun bindActionUi(fragment: Fragment, uiCopiesProvider: UiCopiesProvider?,
                                  observable: Observable<FragmentActionEvent>,
                                  hiddenFragmentObservable: Observable<Boolean>?) {
        actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
    }

    /**
     * Forwards to errorActionUiHelper unchanged.
     */
    override fun showError(fragment: Fragment, hiddenFragmentObservable: Observable<Boolean>, errorMessage: CharSequence,
                           actionButtonCopyText: String, onClick: (() -> Unit)?) {
        errorActionUiHelper.showError(fragment, hiddenFragmentObservable, errorMessage, actionButtonCopyText, onClick)
    }

    /**
     * Appends the reschedule-or-cancel copy to the given builder in the blue_link colour, and
     * returns nothing.
     */
    private fun applyRescheduleOrCancelText(builder: SpannableBuilder) {
        val text = uiCopiesProvider.get(ScheduleCopyKey.RESCHEDULE_OR_CANCEL )
        val spannableTextBuilder = SpannableTextBuilder()
        spannableTextBuilder.setForegroundColor(ContextCompat.getColor(requireContext(), R.color.blue_link))
        builder.appendStyled(spannableTextBuilder, text)
    }

    /**
     * Always returns null.
     */
    fun getTopBarConfig(): TopBarConfig? {
        return null
    }

    /**
     * Builds a message made of a check icon, two spaces and then the text. For example, "Saved"
     * becomes [icon]  Saved, with the text sized to the _13sp dimension converted to whole pixels.
     */
    fun buildCheckedMessage(context: Context, text: String): SpannableBuilder {
        // The icon uses the fragment's context while the size uses the context parameter, so this
        // method needs the fragment to be attached.
        val checkIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_check_filled)
        val textSize = context.resources.getDimensionPixelOffset(R.dimen._13sp)
        val builder = SpannableBuilder()
        builder.appendSpan(SpannableTextBuilder().apply {
            setDrawable(checkIcon)
        })
        builder.appendText("  ")
        builder.appendStyled(SpannableTextBuilder().apply {
            size(textSize)
        }, text)
        return builder
    }

    // Looks up a required child view and fails the same way generated view bindings do.
    private fun <T : View> View.requireChildView(id: Int): T =
        ViewBindings.findChildViewById<T>(this, id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

    /**
     * Every requireChildView call throws at once, naming the missing id, if the layout lacks a
     * view. Lookups whose result is discarded only check that the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val clMeetingAndTabletalkDataContainer =
            view.requireChildView<ConstraintLayout>(R.id.clMeetingAndTabletalkDataContainer)
        val clNote = view.requireChildView<ConstraintLayout>(R.id.clNote)
        val clQuestionsContainer = view.requireChildView<ConstraintLayout>(R.id.clQuestionsContainer)
        // The root of fragment_schedule_details must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        val rootLayout = view as ConstraintLayout
        val fabNote = view.requireChildView<FloatingActionButton>(R.id.fabNote)

        // Searches inside the included agenda layout, so its ids are looked up in that subtree
        // only.
        val activityAgendaView = view.requireChildView<View>(R.id.ilActivityAgendaDataContainer)
        activityAgendaView.requireChildView<Barrier>(R.id.barrierTopContainer)
        // The included agenda root must also be a ConstraintLayout for this cast to succeed.
        val activityAgendaLayout = activityAgendaView as ConstraintLayout
        val ivActivityDateTime = activityAgendaView.requireChildView<AppCompatImageView>(R.id.ivActivityDateTime)
        val ivActivityImage = activityAgendaView.requireChildView<AppCompatImageView>(R.id.ivActivityImage)
        val ivLocationImage = activityAgendaView.requireChildView<AppCompatImageView>(R.id.ivLocationImage)
        val ivSponsoredImage = activityAgendaView.requireChildView<AppCompatImageView>(R.id.ivSponsoredImage)
        activityAgendaView.requireChildView<Barrier>(R.id.locationBarrier)
        activityAgendaView.requireChildView<MaterialCardView>(R.id.mcvImageContainer)
        val rvActivityAssets = activityAgendaView.requireChildView<RecyclerView>(R.id.rvActivityAssets)
        val tvActivityAssetsLabel = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityAssetsLabel)
        val tvActivityDateTimeString =
            activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityDateTimeString)
        val tvActivityDescription = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityDescription)
        val tvActivityInstructions = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityInstructions)
        val tvActivityInstructionsLabel =
            activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityInstructionsLabel)
        val tvActivityLocation = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityLocation)
        val tvActivityName = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivityName)
        val tvActivitySponsoredBy = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvActivitySponsoredBy)
        val tvNotAttending = activityAgendaView.requireChildView<MaterialTextView>(R.id.tvNotAttending)
        // The arguments are positional, so their order must match the ActivityAgendaDataBinding
        // constructor.
        val activityAgendaBinding = ActivityAgendaDataBinding(
            activityAgendaLayout, ivActivityDateTime, ivActivityImage, ivLocationImage, ivSponsoredImage,
            rvActivityAssets, tvActivityAssetsLabel, tvActivityDateTimeString, tvActivityDescription,
            tvActivityInstructions, tvActivityInstructionsLabel, tvActivityLocation, tvActivityName,
            tvActivitySponsoredBy, tvNotAttending
        )

        // The top meeting section and the note section are bound the same way, each from its own
        // include, and both roots are cast to ConstraintLayout.
        val meetingDetailTopView = view.requireChildView<View>(R.id.ilMeetingDetailTopLayout)
        val tvQuestions = meetingDetailTopView.requireChildView<MaterialTextView>(R.id.tvQuestions)
        val tvQuestionsHeader = meetingDetailTopView.requireChildView<MaterialTextView>(R.id.tvQuestionsHeader)
        val tvQuestionsLabel = meetingDetailTopView.requireChildView<MaterialTextView>(R.id.tvQuestionsLabel)
        val meetingDetailTopBinding = MeetingDetailTopBinding(
            meetingDetailTopView as ConstraintLayout, tvQuestions, tvQuestionsHeader, tvQuestionsLabel
        )

        val noteView = view.requireChildView<View>(R.id.ilNote)
        val tvNote = noteView.requireChildView<MaterialTextView>(R.id.tvNote)
        noteView.requireChildView<TextView>(R.id.tvNoteLabel)
        val noteBinding = NoteBinding(noteView as ConstraintLayout, tvNote)

        val ivDate = view.requireChildView<AppCompatImageView>(R.id.ivDate)
        val ivLocation = view.requireChildView<AppCompatImageView>(R.id.ivLocation)
        val ivScheduleBack = view.requireChildView<AppCompatImageView>(R.id.ivScheduleBack)
        val ivTime = view.requireChildView<AppCompatImageView>(R.id.ivTime)
        val mcvTimeLocation = view.requireChildView<MaterialCardView>(R.id.mcvTimeLocation)
        view.requireChildView<Barrier>(R.id.noteBarrier)
        view.requireChildView<NestedScrollView>(R.id.nsvData)
        val pLoadingView = view.requireChildView<PradarshanLoadingView>(R.id.pLoadingView)
        val rlScheduleDetailCurrentStateContainer =
            view.requireChildView<LinearLayout>(R.id.rlScheduleDetailCurrentStateContainer)
        val rvTTParticipants = view.requireChildView<RecyclerView>(R.id.rvTTParticipants)
        view.requireChildView<Toolbar>(R.id.tlScheduleListing)
        val tvAgendaSubTypeDetail = view.requireChildView<MaterialTextView>(R.id.tvAgendaSubTypeDetail)
        val tvDate = view.requireChildView<MaterialTextView>(R.id.tvDate)
        val tvEditMeeting = view.requireChildView<DescriptionTextView>(R.id.tvEditMeeting)
        val tvLocation = view.requireChildView<MaterialTextView>(R.id.tvLocation)
        val tvMarkNoShow = view.requireChildView<MaterialTextView>(R.id.tvMarkNoShow)
        val tvParticipantsLabel = view.requireChildView<TextView>(R.id.tvParticipantsLabel)
        val tvRequestFollowup = view.requireChildView<MaterialTextView>(R.id.tvRequestFollowup)
        val tvTime = view.requireChildView<MaterialTextView>(R.id.tvTime)
        val tvTitle = view.requireChildView<MaterialTextView>(R.id.tvTitle)
        view.requireChildView<View>(R.id.vSpacer)
        val viewArea = view.requireChildView<View>(R.id.view)

        // The binding is a local value captured by the collectors below and is never stored in a
        // field. It therefore lives only as long as those collectors, which end with the view
        // lifecycle scope.
        val binding = ScheduleBinding(
            rootLayout, clMeetingAndTabletalkDataContainer, clNote, clQuestionsContainer, fabNote,
            activityAgendaBinding, meetingDetailTopBinding, noteBinding, ivDate, ivLocation, ivScheduleBack,
            ivTime, mcvTimeLocation, pLoadingView, rlScheduleDetailCurrentStateContainer, rvTTParticipants,
            tvAgendaSubTypeDetail, tvDate, tvEditMeeting, tvLocation, tvMarkNoShow, tvParticipantsLabel,
            tvRequestFollowup, tvTime, tvTitle, viewArea
        )

        // Filled in here because the binding's render step is not shown setting this label.
        tvActivityInstructionsLabel.text = uiCopiesProvider.get(ScheduleCopyKey.INSTRUCTIONS_HEADER)
        // The key is the class name of ScheduleDetailsArgs. If it is missing, the fragment fails
        // here with IllegalStateException and nothing below runs.
        val parcel = arguments?.getParcelable<ScreenArgs>(ScheduleDetailsArgs::class.java.name)
            ?: throw IllegalStateException("Parcel ${ScheduleDetailsArgs::class.java.name} not found in ${ScheduleDetailsFragment::class.java.name}")
        // The parcel is stored under the ScheduleDetailsArgs key but read as ScreenArgs.
        // It must actually be a ScheduleDetailsArgs, or this cast throws ClassCastException.
        val scheduleArgs = parcel as ScheduleDetailsArgs

        // hide() passes the relay on as a plain Observable, so the helper can only observe
        // hidden-state changes.
        bindActionUi(this, uiCopiesProvider, getViewModel().actionUiStates, hiddenStateRelay.hide())

        // throttleFirst lets the first tap through and drops further taps for 500 ms. For example,
        // taps at 0, 200 and 600 ms pass at 0 and 600. The throttle emits on a background
        // scheduler, so observeOn moves the work back to the main thread.
        ivScheduleBack.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { activity?.onBackPressedDispatcher?.onBackPressed() }
            .also { disposables.add(it) }

        // Each emission opens a yes/no dialog. Only the positive button calls
        // onNotAttendingConfirmed.
        getViewModel().notAttendingConfirmation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // requireContext throws if an emission arrives while the fragment is detached.
                val context = requireContext()
                DialogUtils.showTwoButtonDialog(
                    this,
                    context,
                    uiCopiesProvider.get(ScheduleCopyKey.NOT_ATTENDING_ACTIVITY_CONFIRMATION),
                    uiCopiesProvider.get(UiCopyKey.YES),
                    uiCopiesProvider.get(UiCopyKey.NO),
                    true,
                    DialogStyles.DESTRUCTIVE,
                    DialogStyles.SECONDARY,
                    true,
                    onPositiveClick = { getViewModel().onNotAttendingConfirmed() }
                )
            }
            .also { disposables.add(it) }

        // The floating button and the note text both call onNoteClicked, and each has its own
        // throttle, so taps on both within 500 ms both get through.
        fabNote.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getViewModel().onNoteClicked() }
            .also { disposables.add(it) }

        tvNote.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getViewModel().onNoteClicked() }
            .also { disposables.add(it) }

        // A tap on the view area opens time slot selection through the view model.
        viewArea.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getViewModel().onTimeSlotsClicked() }
            .also { disposables.add(it) }

        // Goes through the view model, which answers with notAttendingConfirmation instead of
        // acting directly.
        tvNotAttending.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getViewModel().onNotAttendingClicked() }
            .also { disposables.add(it) }

        // Collectors launched in viewLifecycleOwner's scope are cancelled when the view is
        // destroyed, so they never write to views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().subTypeDetail.collect { renderSubTypeDetail(binding, it) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each emitted address starts a mail compose flow.
            getViewModel().followUpEmail.collect { email ->
                val context = requireContext()
                // The list holds one address, so the loop below adds no comma. For a list such as
                // x and y it would build "mailto:x,y".
                val recipients = listOf(email)
                val ccRecipients = emptyList<String>()
                val chooserTitle = context.getString(R.string.send_email_title)
                try {
                    var mailto = "mailto:"
                    recipients.forEachIndexed { index, recipient ->
                        mailto += recipient
                        if (index != recipients.lastIndex) {
                            mailto += ","
                        }
                    }
                    // The addresses themselves are concatenated without encoding. Only the subject
                    // and body values pass through Uri.encode.
                    val withSubject = mailto + "?subject=" + Uri.encode("")
                    val withBody = withSubject + "&body=" + Uri.encode("")
                    // ACTION_SENDTO with a mailto URI opens an app that handles mailto. With
                    // none, startActivity throws and the share below runs instead.
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse(withBody)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Falls back to a plain share intent when no mail app handles the mailto link.
                    ShareCompat.IntentBuilder(context)
                        .addEmailTo(recipients.toTypedArray())
                        .addEmailCc(ccRecipients.toTypedArray())
                        .setType("message/rfc822")
                        .setSubject(context.getString(R.string.follow_up_email_subject, ""))
                        .setText("")
                        .setChooserTitle(chooserTitle)
                        .startChooser()
                }
            }
        }

        // Every error state emission, including null, rebuilds the state container.
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().errorState.collect { renderErrorState(binding, it) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each detail emission re-renders the whole binding, and the time slot adapter is
            // passed in so the rendering can fill it.
            getViewModel().detail.collect { binding.render(it, uiCopiesProvider, timeSlotAdapter) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Shows the note editor for each emitted note. Saving passes the new text back through
            // onNoteSaved.
            getViewModel().noteEditor.collect { note ->
                showNoteDialog(requireContext(), uiCopiesProvider, note) { getViewModel().onNoteSaved(it) }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Switches the loading view's visibility on each boolean emission.
            getViewModel().loading.collect { isLoading ->
                if (isLoading) binding.pLoadingView.show() else binding.pLoadingView.hide()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The adapter is attached on the first emission only, because setting it again would
            // make the RecyclerView discard its current rows. Until it is attached, showTooltip
            // finds no rows.
            getViewModel().participants.collect { participants ->
                if (binding.rvTTParticipants.adapter == null) {
                    binding.rvTTParticipants.adapter = participantAdapter
                }
                participantAdapter.submitList(participants)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Opening the URL is delegated to DialogUtils, using the child fragment manager.
            getViewModel().urlToOpen.collect { url ->
                DialogUtils.openUrl(requireContext(), childFragmentManager, url)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The tooltip's position is an adapter position in the participant list, and imageId
            // is a view id inside that row.
            getViewModel().tooltip.collect { tooltip ->
                showTooltip(binding, tooltip.position, tooltip.message, tooltip.imageId)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Closing goes through the back dispatcher, the same path the back icon uses.
            getViewModel().closeScreen.collect { activity?.onBackPressedDispatcher?.onBackPressed() }
        }

        // Wraps the details in a Bundle under the ParticipantDetails class name, then shows the
        // dialog tagged with its own class name.
        getViewModel().participantDetails
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { details ->
                val dialog = ParticipantDetailsDialog()
                val bundle = Bundle()
                bundle.putParcelable(ParticipantDetails::class.java.name, details)
                dialog.arguments = bundle
                dialog.show(childFragmentManager, ParticipantDetailsDialog::class.java.name)
            }
            .also { disposables.add(it) }

        // pair.second fills the placeholder in the confirmation copy. The whole pair is handed
        // back to onRemindConfirmed when the user confirms.
        getViewModel().remindConfirmation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pair ->
                val context = requireContext()
                DialogUtils.showTwoButtonDialog(
                    this,
                    context,
                    uiCopiesProvider.get(ScheduleCopyKey.REMIND_CONFIRMATION, pair.second),
                    uiCopiesProvider.get(UiCopyKey.YES),
                    uiCopiesProvider.get(UiCopyKey.NO),
                    positiveStyle = DialogStyles.PRIMARY,
                    negativeStyle = DialogStyles.SECONDARY,
                    onPositiveClick = { getViewModel().onRemindConfirmed(pair) }
                )
            }
            .also { disposables.add(it) }

        // Throttled the same way as the other clicks before calling onEditMeetingClicked.
        tvEditMeeting.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getViewModel().onEditMeetingClicked() }
            .also { disposables.add(it) }

        // Maps each participant row event to one view model call. This subscription has no
        // observeOn, so handlers run on whatever thread the adapter emits on.
        participantAdapter.events
            .subscribe { event ->
                when (event) {
                    is ParticipantEvent.ProfileClicked -> getViewModel().onParticipantClicked(event.participant)
                    is ParticipantEvent.EmailClicked ->
                        getViewModel().onEmailClicked(event.participantId, event.participantName)
                    is ParticipantEvent.RemindClicked ->
                        getViewModel().onRemindClicked(event.participantId, event.participantName)
                    is ParticipantEvent.AddParticipantClicked -> getViewModel().onAddParticipantClicked()
                    is ParticipantEvent.LinkClicked -> getViewModel().onLinkClicked(event.url)
                    is ParticipantEvent.NoShowClicked ->
                        getViewModel().onNoShowClicked(event.participantId, event.participantName)
                }
            }
            .also { disposables.add(it) }

        // Only SlotClicked is acted on. Any other time slot event is logged and ignored.
        timeSlotAdapter.clickEvents
            .subscribe { event ->
                if (event is TimeSlotEvent.SlotClicked) {
                    getViewModel().onTimeSlotSelected(event.slot)
                } else {
                    Log.e("AssociatedProgramTimeSlotSelector", "Unexpected click event")
                }
            }
            .also { disposables.add(it) }

        // Called after every flow collector and Rx subscription has been attached, so whatever
        // init causes to be emitted reaches existing observers.
        getViewModel().init(scheduleArgs)
        // Uses the DETAILS copy as the title when the arguments carry no title.
        binding.tvTitle.text = scheduleArgs.title ?: uiCopiesProvider.get(UiCopyKey.DETAILS)

    }

    /**
     * Every call returns the same instance, created lazily on the first call.
     */
    fun getViewModel(): ScheduleViewModel {
        return viewModelLazy.value
    }

}
