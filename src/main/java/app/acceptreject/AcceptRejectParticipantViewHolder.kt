/*
 * Binds one participant row of an accept/reject list to a ParticipantItem.State and sends the
 * row's taps to a shared click relay. The constructor caches child views from AcceptRejectBinding
 * and sets the fixed copy texts once. It also wraps the throttled click stream of each tappable
 * area in a typed event (colleague, participant, accept, reject) handed to itemClickRelay. bind
 * either redraws the whole row from the state or, when payloads are present, touches only the
 * parts named by change strings. Both paths share updateAcceptRejectButtons,
 * updateManageColleagueLabel and updateColleagues, so those parts render alike, apart from a label
 * animation played only on partial updates.
 */
package app.acceptreject

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import app.copies.UiCopiesOwner
import app.copies.CopyTextKey
import app.copies.PlatformConstantCopyProvider
import app.copies.UiCopiesProvider
import app.databinding.AcceptRejectBinding
import app.databinding.ActionsBinding
import app.databinding.ParticipantInfoBinding
import app.databinding.ReasonsContainerBinding
import app.databinding.TimeViewBinding
import app.extensions.bindIndividual
import app.extensions.bindReasons
import app.extensions.bindTimeZone
import com.jakewharton.rxbinding4.view.clicks
import app.items.ParticipantItem
import app.model.ParticipationStatus
import app.events.ClickSubject
import app.extensions.hide
import app.views.playAnimation
import app.extensions.show
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textview.MaterialTextView
import com.norrovan.acceptreject.data.AcceptRejectMeetingProgramParticipation
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Implements UiCopiesOwner by exposing uiCopiesProvider. platformConstantCopyProvider is only used
 * during init for the confirmed label, so it is not kept as a property.
 */
class AcceptRejectParticipantViewHolder(
    binding: AcceptRejectBinding,
    itemClickRelay: ClickSubject<ItemClick>,
    override val uiCopiesProvider: UiCopiesProvider,
    platformConstantCopyProvider: PlatformConstantCopyProvider
) :
    BaseViewHolder(binding.root),
    UiCopiesOwner {

    /**
     * Views are looked up once per holder and reused across every bind; later updates only change
     * visibility, text, tint and backgrounds on these references.
     */
    private val timeView: TimeViewBinding = binding.iTimeView
    private val subTypeView: MaterialTextView = timeView.mbSubType
    private val participantInfoView: ParticipantInfoBinding = binding.iParticipantInfoView
    private val manageColleagueLabelContainer = binding.llManageColleagueLabelContainer
    private val colleaguesNamesContainer: LinearLayout = binding.llColleaguesNamesContainer
    private val acceptRadioButton: MaterialRadioButton = binding.ilActions.mrbAccept
    private val acceptButtonContainer: LinearLayout = binding.ilActions.llAcceptButtonContainer
    private val rejectRadioButton = binding.ilActions.mrbReject
    private val rejectButtonContainer: LinearLayout = binding.ilActions.llRejectButtonContainer
    private val divider: View = binding.vDivider
    private val newDropoutImage: AppCompatImageView = binding.ivNewDropout
    private val confirmedLabel: MaterialTextView = binding.tvConfirmedLabel
    /**
     * Root of the same ilActions include whose radio buttons and containers are cached above, so
     * hiding it hides both actions at once.
     */
    private val actionsBinding: ActionsBinding = binding.ilActions
    private val noColleagueImage: AppCompatImageView = binding.ivNoColleagueAvailable
    private val noColleagueLabel: MaterialTextView = binding.tvNoColleagueLabel
    private val acceptRejectTopCard: MaterialCardView = binding.mcvAcceptRejectTop
    private val addColleaguesImage: AppCompatImageView = binding.ivAddColleaguesImage
    private val actionsCardView: MaterialCardView = binding.mcvActionsCardView
    private val confirmedCheck: AppCompatImageView = binding.ivConfirmedCheck
    private val reasonsContainer: ReasonsContainerBinding = binding.iReasonsContainer

    init {
        // Texts that do not depend on the item are set once here instead of on every bind. The
        // confirmed label is read from the programAgendaStatus group, keyed by the CONFIRMED enum
        // name.
        confirmedLabel.setText(platformConstantCopyProvider.constantText("programAgendaStatus", ParticipationStatus.CONFIRMED.name))
        noColleagueLabel.setText(uiCopiesProvider.getCopy(CopyTextKey.NO_COLLEAGUE_AVAILABLE))
        binding.tvColleaguesLabel.setText(uiCopiesProvider.getCopy(CopyTextKey.COLLEAGUES))
        acceptRadioButton.setText(uiCopiesProvider.getCopy(CopyTextKey.ACCEPT))
        rejectRadioButton.setText(uiCopiesProvider.getCopy(CopyTextKey.REJECT))
        // Clips the card's children to the card's outline so content does not draw past its shape.
        acceptRejectTopCard.clipToOutline = true
        // Each stream lets only the first tap of any 500 ms window through, maps it with
        // onItemClicked(), drops null results and moves to the main thread. The resulting
        // Observable itself, not a subscription, is wrapped in ColleagueClick and passed to
        // itemClickRelay.
        manageColleagueLabelContainer.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .map { onItemClicked() }
            .filter { it != null }
            .observeOn(AndroidSchedulers.mainThread())
            .run { itemClickRelay.accept(ColleagueClick(this)) }

        participantInfoView.run {
            // The launch icon and the primary name both emit ParticipantClick, so a tap on either
            // is reported the same way.
            ivLaunch.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .map { onItemClicked() }
                .filter { it != null }
                .observeOn(AndroidSchedulers.mainThread())
                .run { itemClickRelay.accept(ParticipantClick(this)) }
            tvNamePrimaryParticipant.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .map { onItemClicked() }
                .filter { it != null }
                .observeOn(AndroidSchedulers.mainThread())
                .run { itemClickRelay.accept(ParticipantClick(this)) }
        }

        // Clicks are taken from the containers around the radio buttons, so the whole accept or
        // reject area is tappable.
        acceptButtonContainer.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .map { onItemClicked() }
            .filter { it != null }
            .observeOn(AndroidSchedulers.mainThread())
            .run { itemClickRelay.accept(AcceptClick(this)) }
        rejectButtonContainer.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .map { onItemClicked() }
            .filter { it != null }
            .observeOn(AndroidSchedulers.mainThread())
            .run { itemClickRelay.accept(RejectClick(this)) }
    }

    /**
     * The cast means any ParticipantItem that is not a State throws ClassCastException here.
     */
    override fun bind(data: ParticipantItem, payloads: List<Any>?) {
        val binderData = data as ParticipantItem.State

        // Non-empty payloads mean a partial update: each payload is read as a list of change
        // names, and several payloads are applied in order. A name matching no branch is ignored,
        // and names must match exactly, including case; colleaguesAvailableChanged starts in
        // lowercase.
        if (!payloads.isNullOrEmpty()) {
            payloads.forEach { payload ->
                val changes = payload as MutableList<String>

                changes.forEach { change ->
                    when (change) {
                        "AcceptedChanged", "RejectedChanged", "ConfirmedChanged" -> updateAcceptRejectButtons(binderData)
                        "TimeZoneChanged" -> timeView.bindTimeZone(binderData)
                        "NewMeetingFromDropoutChanged" -> if (binderData.isNewMeetingFromDropout) newDropoutImage.show() else newDropoutImage.hide()
                        "ShouldShowManageColleagueChanged" -> updateManageColleagueLabel(binderData, true)
                        "colleaguesAvailableChanged" -> {
                            if (binderData.isNoColleagueAvailable) {
                                noColleagueImage.show()
                                noColleagueLabel.show()
                            } else {
                                noColleagueImage.hide()
                                noColleagueLabel.hide()
                            }
                        }

                        "ColleaguesChanged" -> updateColleagues(binderData)
                    }
                }
            }

        } else {
            // Null or empty payloads redraw every part of the row from the state, since a recycled
            // holder may still show another item's values.
            timeView.bindTimeZone(binderData)
            val program = binderData.program
            val participationData = program.participation
            val agenda = program.currentParticipation()
            // customLabel is null when subType is null or when its copyKey() returns null, and the
            // elvis branch then hides the tag. A copy that resolves to an empty string also hides
            // it.
            val customLabel = binderData.subType?.let { it.value.copyKey()?.let { uiCopiesProvider.getCopy(it) } }

            customLabel?.let {
                if (customLabel.isNotEmpty()) {
                    subTypeView.text = customLabel
                    // The !! cannot fail here because customLabel is non-null only when subType is
                    // non-null. Text color and background fall back to blue_530 and
                    // agenda_type_tag_bg_active when the subtype gives no resource.
                    subTypeView.setTextColor(
                        ContextCompat.getColor(itemView.context, binderData.subType!!.value.textColorRes() ?: R.color.blue_530)
                    )
                    subTypeView.background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            binderData.subType!!.value.backgroundRes() ?: R.drawable.agenda_type_tag_bg_active
                        )
                    subTypeView.show()
                } else {
                    subTypeView.hide()
                }
            } ?: subTypeView.hide()

            // Both cards are reset to a white background on every full bind.
            acceptRejectTopCard.setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
            actionsCardView.setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))

            // Individual participations fill name, company and position through bindIndividual.
            // Organization participations show only the organization name and hide company and
            // position. Any other type leaves the info views as they were.
            when (participationData) {
                is AcceptRejectMeetingProgramParticipation.AcceptRejectMainProgramIndividualParticipation -> participantInfoView.bindIndividual(
                    participationData.participation.data
                )

                is AcceptRejectMeetingProgramParticipation.AcceptRejectMainProgramOrganizationParticipation -> {
                    val organizationData = participationData.participation.data
                    participantInfoView.tvNamePrimaryParticipant.text = organizationData.organization.name
                    participantInfoView.tvCompany.hide()
                    participantInfoView.tvPosition.hide()
                }

                else -> {}
            }
            // false: the label appears without animation on a full bind.
            updateManageColleagueLabel(binderData, false)
            updateColleagues(binderData)
            if (binderData.isNoColleagueAvailable) {
                noColleagueImage.show()
                noColleagueLabel.show()
            } else {
                noColleagueImage.hide()
                noColleagueLabel.hide()
            }

            // The reasons section combines the item's reasons, selection and free text with the
            // reasonState() of the current participation.
            reasonsContainer.bindReasons(
                binderData.reasons,
                binderData.selectedReason,
                binderData.reasonText,
                agenda.reasonState()
            )
            if (binderData.isNewMeetingFromDropout) {
                newDropoutImage.show()
            } else {
                newDropoutImage.hide()
            }
            updateAcceptRejectButtons(binderData)
        }
    }

    /**
     * The icon is a settings image when the program already has colleagues and an add image when
     * it has none, whether or not the names list is shown.
     */
    private fun updateColleagues(binderData: ParticipantItem.State) {
        val program = binderData.program

        if (program.colleagues.isNotEmpty()) {
            addColleaguesImage.setImageDrawable(
                AppCompatResources.getDrawable(itemView.context, R.drawable.ic_outline_settings_24)
            )
        } else {
            addColleaguesImage.setImageDrawable(
                AppCompatResources.getDrawable(itemView.context, R.drawable.ic_add))
        }
        if (binderData.shouldShowManageColleague) {
            // Existing rows are cleared first so repeated binds do not stack duplicate names.
            colleaguesNamesContainer.removeAllViews()
            program.colleagues.forEach { colleague ->
                val colleagueView = ColleagueView(itemView.context)
                val view = LayoutInflater.from(colleagueView.context)
                    .inflate(R.layout.accept_reject_colleague, colleagueView, false)
                colleagueView.addView(view)
                // The inflated row must contain both views, otherwise the missing one is reported
                var missingId = R.id.ivAddColleaguesImage
                if (ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivAddColleaguesImage) != null) {
                    missingId = R.id.tvColleaguesName
                    val nameView = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvColleaguesName)
                    if (nameView != null) {
                        colleagueView.nameView = nameView
                        colleagueView.setName(colleague.person.displayName())
                        colleaguesNamesContainer.addView(colleagueView)
                        // Ends this colleague's iteration before the throw below and continues
                        // with the next colleague.
                        return@forEach
                    }
                }
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: ".plus(resourceName))
            }
            colleaguesNamesContainer.show()
        } else {
            colleaguesNamesContainer.hide()
        }
    }

    /**
     * Shows or hides the manage-colleague label; the animation runs only when withAnimation is
     * true and the label is being shown.
     */
    private fun updateManageColleagueLabel(binderData: ParticipantItem.State, withAnimation: Boolean) {
        if (binderData.shouldShowManageColleague) {
            manageColleagueLabelContainer.show()
            if (withAnimation) manageColleagueLabelContainer.playAnimation()

        } else {
            manageColleagueLabelContainer.hide()
        }
    }

    private fun updateAcceptRejectButtons(binderData: ParticipantItem.State) {
        // A confirmed state replaces the accept/reject actions with the confirmed label and check
        // and shows the divider. Otherwise the actions are shown and the divider is hidden.
        if (binderData.isConfirmed) {
            confirmedLabel.show()
            confirmedCheck.show()
            actionsBinding.root.hide()
            divider.show()
        } else {
            confirmedLabel.hide()
            confirmedCheck.hide()
            actionsBinding.root.show()
            // Accept is checked with a green tint when accepted, and otherwise unchecked with the
            // unselected tint.
            if (binderData.isAccepted) {
                acceptRadioButton.run {
                    isChecked = true
                    buttonTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.context, R.color.green_130)
                    )
                }
            } else {
                acceptRadioButton.run {
                    isChecked = false
                    buttonTintList = ColorStateList.valueOf(itemView.context.getColor(R.color.unselected_stroke))
                }
            }

            // With reject hidden, accept gets the box_blue_bg background; otherwise it gets the
            // right_box_blue_bg variant shown next to reject.
            if (binderData.isRejectHidden) {
                rejectButtonContainer.hide()
                acceptButtonContainer.background =
                    AppCompatResources.getDrawable(itemView.context, R.drawable.box_blue_bg)
            } else {
                rejectButtonContainer.show()
                acceptButtonContainer.background =
                    AppCompatResources.getDrawable(itemView.context, R.drawable.right_box_blue_bg)
            }

            // An enabled reject keeps blue text and is checked with a red tint only when
            // isRejected is true. A disabled reject is always unchecked with grey text and tint,
            // even when isRejected is true.
            if (binderData.isRejectEnabled) {
                rejectRadioButton.run {
                    if (binderData.isRejected) {
                        isChecked = true
                        buttonTintList = ColorStateList.valueOf(itemView.context.getColor(R.color.red_120))
                    } else {
                        isChecked = false
                        buttonTintList = ColorStateList.valueOf(itemView.context.getColor(R.color.unselected_stroke))
                    }
                    setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_530))
                }
            } else {
                rejectRadioButton.run {
                    isChecked = false
                    setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_510))
                    buttonTintList = ColorStateList.valueOf(itemView.context.getColor(R.color.grey_510))
                }

            }
            divider.hide()
        }
    }


    private companion object {
        const val DEFAULT_STATE = 0
    }
}
