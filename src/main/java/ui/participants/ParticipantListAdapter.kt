/*
 * Renders participant rows in a RecyclerView and reports taps on them as events that carry the
 * row's position. onCreateViewHolder inflates the row layout and resolves every child into an
 * ItemParticipantBinding. It then builds a holder whose init block wires that row's click streams
 * into the shared relay. onBindViewHolder restyles the recycled row for its item: it resets
 * colors, typeface, alpha, clickability and visibility, then chooses a layout. The layout depends
 * on whether the item is Notifiable or a ParticipantPerson, and for persons on the
 * ProgramParticipationStatus together with the Attendee, CheckIn or Invitee subtype. Displayed
 * text comes from the UiCopiesProvider, and both cancelled statuses are drawn by the holder's
 * applyStatus.
 */
package ui.participants

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import checkin.CheckInStatus
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import copies.CopyText
import app.copies.UiCopiesProvider
import databinding.ItemParticipantBinding
import diff.ParticipantDiffCallback
import app.dimens.dpToPx
import app.extensions.hide
import app.extensions.setVisibleOrGone
import app.extensions.show
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import programs.ProgramParticipationStatus
import java.util.concurrent.TimeUnit

/**
 * The list is diffed by ParticipantDiffCallback. All taps leave through clicks as ParticipantClick
 * values carrying the adapter position. Subscriptions go into the disposables passed in, so the
 * caller owns their lifetime.
 */
class ParticipantListAdapter(
    val uiCopiesProvider: UiCopiesProvider,
    val disposables: CompositeDisposable
) : ListAdapter<ParticipantItem, ParticipantListAdapter.ParticipantViewHolder>(ParticipantDiffCallback()) {

    /**
     * One relay is shared by every holder, and each holder pushes its ParticipantClick values into
     * it, so a single subscriber sees taps from all rows.
     */
    val clickRelay = PublishRelay.create<ParticipantClick>()
    /**
     * hide() wraps the relay as a plain Observable, so subscribers to clicks cannot cast it back
     * to the relay and push values of their own.
     */
    val clicks = clickRelay.hide()

    /**
     * Resolves every required child by id before building the binding, so a layout missing any of
     * them fails at creation with that view's resource name rather than later during binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the root's layout parameters are resolved.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_participant, parent, false)
        // id of the child looked up last, named in the error when it is missing
        var missingId = R.id.barrier2
        // Each lookup first stores its id in missingId and, on null, leaves the labelled block, so
        // control falls to the throw below, which names that id. For example, if ivDietaryInfo is
        // absent, missingId already holds R.id.ivDietaryInfo when return@bind runs.
        run bind@{
            // The barrier must exist but is not kept, because the binding constructor takes no
            // barrier.
            ViewBindings.findChildViewById<Barrier>(view, missingId) ?: return@bind
            missingId = R.id.ivAccessibilityInfo
            val ivAccessibilityInfo =
                ViewBindings.findChildViewById<AppCompatImageView>(view, missingId) ?: return@bind
            missingId = R.id.ivDietaryInfo
            val ivDietaryInfo =
                ViewBindings.findChildViewById<AppCompatImageView>(view, missingId) ?: return@bind
            missingId = R.id.mbInviteSent
            val mbInviteSent =
                ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.mbNotify
            val mbNotify =
                ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.mbRemove
            val mbRemove =
                ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.mbRevoke
            val mbRevoke =
                ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.mbStatus
            val mbStatus =
                ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.tvAccessibilityInfo
            val tvAccessibilityInfo =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind
            missingId = R.id.tvDietaryInfo
            val tvDietaryInfo =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind
            missingId = R.id.tvOrganizationName
            val tvOrganizationName =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind
            missingId = R.id.tvParticipantJobTitle
            val tvParticipantJobTitle =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind
            missingId = R.id.tvParticipantName
            val tvParticipantName =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind
            missingId = R.id.tvStatus
            val tvStatus =
                ViewBindings.findChildViewById<MaterialTextView>(view, missingId) ?: return@bind

            // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
            // Arguments are positional, and views of the same type sit next to each other, so
            // swapping two MaterialButtons or two MaterialTextViews would still compile but wire
            // the wrong views.
            val binding = ItemParticipantBinding(
                view as ConstraintLayout,
                ivAccessibilityInfo,
                ivDietaryInfo,
                mbInviteSent,
                mbNotify,
                mbRemove,
                mbRevoke,
                mbStatus,
                tvAccessibilityInfo,
                tvDietaryInfo,
                tvOrganizationName,
                tvParticipantJobTitle,
                tvParticipantName,
                tvStatus
            )
            // Returning here skips the throw. The holder receives the shared disposables and
            // relay, so its click subscriptions feed this adapter's clicks.
            return ParticipantViewHolder(binding, disposables, uiCopiesProvider, clickRelay)
        }
        // Reached only after some return@bind ran, that is, when one child lookup returned null.
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        // getItem reads from the list last submitted to the ListAdapter.
        bindParticipantItem(holder, getItem(position))
    }

    /**
     * Restyles a possibly recycled row for one item. Every property that some branch changes is
     * either reset up front or set again in each branch; otherwise the state of the previous item
     * shown by this holder would leak into the new row.
     */
    private fun bindParticipantItem(holder: ParticipantViewHolder, item: ParticipantItem) {
        val binding = holder.binding
        with(binding) {
            tvParticipantName.text = item.name()

            // Colors are reapplied on every bind because applyStatus greys these texts. Without
            // this, a row recycled from a cancelled participant would keep grey text.
            val dark = ContextCompat.getColor(tvParticipantName.context, R.color.blue_950)
            val grey = ContextCompat.getColor(tvParticipantJobTitle.context, R.color.grey_101)
            val lightGrey = ContextCompat.getColor(tvOrganizationName.context, R.color.grey_101)

            tvParticipantName.setTextColor(dark)
            tvOrganizationName.setTextColor(grey)
            tvParticipantJobTitle.setTextColor(lightGrey)

            // Null and empty job titles both hide the view; otherwise the text is set and the view
            // shown.
            if (item.jobTitle().isNullOrEmpty()) {
                tvParticipantJobTitle.hide()
            } else {
                tvParticipantJobTitle.text = item.jobTitle()
                tvParticipantJobTitle.show()
            }

            //reset button state of the recycled row
            mbStatus.isClickable = false
            mbStatus.isFocusable = false
            mbStatus.alpha = 1F
            // mbRemove stays non-clickable unless the Invitee branch of the Unattended status
            // enables it later in this bind.
            mbRemove.isClickable = false
            mbRemove.isFocusable = false
            mbRemove.alpha = 1F

            //hide everything then apply logic
            tvStatus.setTypeface(null, Typeface.NORMAL)
            // With every optional view hidden first, each branch below only has to show what it
            // needs.
            mbNotify.hide()
            mbRevoke.hide()
            mbStatus.hide()
            tvStatus.hide()
            mbRemove.hide()
            mbInviteSent.hide()
            tvAccessibilityInfo.hide()
            tvDietaryInfo.hide()
            ivDietaryInfo.hide()
            ivAccessibilityInfo.hide()

            //unique logic for notification spot
            if (item is ParticipantItem.Notifiable) {
                // Notification rows show only the name, the job title and mbNotify; their text and
                // state depend on whether the participant was already notified.
                val hasBeenNotified = item.notified
                val root = holder.itemView
                // The organization name is hidden only here; the person branch shows it again, so
                // a row recycled from a Notifiable item gets it back.
                with(tvOrganizationName) { hide() }
                with(mbStatus) { hide() }
                with(mbRemove) { hide() }
                with(mbRevoke) { hide() }
                with(tvStatus) { hide() }
                with(mbNotify) {
                    // A notified item gets the green NOTIFIED look and a button that cannot be
                    // tapped; otherwise it gets the blue NOTIFY look and can emit
                    // ParticipantClick.Notify.
                    if (hasBeenNotified) {
                        text = holder.uiCopiesProvider.getCopy(CheckInStatus.NOTIFIED)
                        icon = AppCompatResources.getDrawable(root.context, R.drawable.ic_notified)
                        setTextColor(ContextCompat.getColor(tvStatus.context, R.color.green_170))
                        setIconTintResource(R.color.green_170)
                        // setPadding takes pixels, so these are 10 raw pixels on every density,
                        // unlike the dp-converted padding used for mbInviteSent.
                        setPadding(0, 10, 0, 10)
                        isClickable = false
                        isFocusable = false

                    } else {
                        text = holder.uiCopiesProvider.getCopy(CheckInStatus.NOTIFY)
                        icon = AppCompatResources.getDrawable(root.context, R.drawable.ic_notify)
                        setTextColor(ContextCompat.getColor(context, R.color.blue_920))
                        setPadding(0, 10, 0, 10)
                        setIconTintResource(R.color.blue_920)
                        isClickable = true
                        isFocusable = true
                    }
                    isAllCaps = false
                    // Clearing the background draws the button as a borderless, text-style action.
                    background = null
                    show()
                }

                //lock the status and remove buttons and the row
                with(mbStatus) {
                    isClickable = false
                    isFocusable = false
                }
                with(mbRemove) {
                    isClickable = false
                    isFocusable = false
                }
                // The row itself is made non-clickable, so no Row clicks come from notification
                // rows and mbNotify is the only tap target.
                with(root) {
                    isFocusable = false
                    isClickable = false
                }
                tvAccessibilityInfo.hide()
                tvDietaryInfo.hide()
                ivDietaryInfo.hide()
                ivAccessibilityInfo.hide()
            }
            else { //not notifiable
                // An item that is neither Notifiable nor a ParticipantPerson leaves the bind here.
                // Its name and job title are set, and every optional view stays hidden from the
                // reset above.
                val person = item as? ParticipantPerson ?: return
                //common details
                with(person) {
                    val participantOrganization = organizationName()
                    val participantStatus = status()

                    tvOrganizationName.text = participantOrganization
                    tvOrganizationName.show()
                    // The accessibility icon and text share one visibility flag. The copy text is
                    // set even when they are hidden.
                    ivAccessibilityInfo.setVisibleOrGone(item.hasAccessibilityNeeds)
                    tvAccessibilityInfo.setVisibleOrGone(item.hasAccessibilityNeeds)
                    tvAccessibilityInfo.text =
                        holder.uiCopiesProvider.getCopy(CheckInStatus.NEED_ASSISTANCE)
                    tvAccessibilityInfo.setTextColor(
                        ContextCompat.getColor(
                            tvAccessibilityInfo.context,
                            R.color.blue_950
                        )
                    )
                    // An empty dietaryInfo hides both the icon and the text, and any non-empty
                    // string shows both.
                    ivDietaryInfo.setVisibleOrGone(item.dietaryInfo.isNotEmpty())
                    tvDietaryInfo.setVisibleOrGone(item.dietaryInfo.isNotEmpty())
                    tvDietaryInfo.text = item.dietaryInfo
                    tvDietaryInfo.setTextColor(ContextCompat.getColor(tvDietaryInfo.context, R.color.blue_950))
                    // This undoes the 0.5 alpha that applyStatus may have set on an earlier bind
                    // of this holder.
                    ivAccessibilityInfo.alpha = 1F
                    ivDietaryInfo.alpha = 1F

                    // The status picks the layout. Under Attended and Unattended the subtype then
                    // decides: an Attendee gets read-only status text, a CheckIn gets a check-in
                    // button and a clickable row, and an Invitee differs by status.
                    when (participantStatus) {
                        ProgramParticipationStatus.Attended -> {
                            // An Attendee shows a green ATTENDED label and the row cannot be
                            // tapped.
                            if (item is ParticipantItem.Attendee) {
                                tvStatus.text = holder.uiCopiesProvider.getCopy(CheckInStatus.ATTENDED)
                                tvStatus.setTextColor(
                                    ContextCompat.getColor(
                                        tvStatus.context,
                                        R.color.green_170
                                    )
                                )
                                mbStatus.hide()
                                tvStatus.show()
                                root.isFocusable = false
                                root.isClickable = false
                            } else if (item is ParticipantItem.CheckIn) {
                                // A checked-in CheckIn row shows a filled-checkbox button on the
                                // checked-in background.
                                with(mbStatus) {
                                    setText(holder.uiCopiesProvider.getCopy(CheckInStatus.CHECKED_IN))
                                    icon = AppCompatResources.getDrawable(
                                        holder.itemView.context,
                                        R.drawable.ic_check_box_fill
                                    )
                                    setTextColor(ContextCompat.getColor(context, R.color.green_170))
                                    background = ContextCompat.getDrawable(
                                        holder.binding.mbStatus.context,
                                        R.drawable.bg_checked_in
                                    )
                                    setIconTintResource(R.color.green_170)
                                    show()
                                }
                                tvStatus.hide()
                                // Only the CheckIn branches make the row clickable, so Row clicks
                                // can come only from CheckIn items in the Attended and Unattended
                                // states.
                                root.isFocusable = true
                                root.isClickable = true
                            } else if (item is ParticipantItem.Invitee) {
                                // An Invitee that attended looks the same as an Attendee that
                                // attended.
                                tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.green_170))
                                tvStatus.text = holder.uiCopiesProvider.getCopy(CheckInStatus.ATTENDED)
                                mbStatus.hide()
                                tvStatus.show()
                                root.isFocusable = false
                                root.isClickable = false
                            } else {
                                // Any other subtype gets no status view and a non-clickable row.
                                Log.e("ParticipantListAdapter", "No attended view for this item")
                                tvStatus.hide()
                                mbStatus.hide()
                                root.isFocusable = false
                                root.isClickable = false
                            }
                        }
                        ProgramParticipationStatus.ParticipantCancelled -> {
                            // Both cancellation states use applyStatus, which greys and disables
                            // the row and shows bold status text built from a CopyText for that
                            // status.
                            holder.applyStatus(
                                binding,
                                CopyTextFactory.create(ProgramParticipationStatus.ParticipantCancelled)
                            )
                        }
                        ProgramParticipationStatus.AdminCancelled -> {
                            holder.applyStatus(
                                binding,
                                CopyTextFactory.create(ProgramParticipationStatus.AdminCancelled)
                            )
                        }
                        ProgramParticipationStatus.Unattended -> {
                            // An absent Attendee shows grey NOT_ATTENDED text and the row cannot
                            // be tapped.
                            if (item is ParticipantItem.Attendee) {
                                tvStatus.text = holder.uiCopiesProvider.getCopy(CheckInStatus.NOT_ATTENDED)
                                tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.grey_510))
                                mbStatus.hide()
                                tvStatus.show()
                                root.isFocusable = false
                                root.isClickable = false
                            } else if (item is ParticipantItem.CheckIn) {
                                // A CheckIn row not yet checked in shows an outline checkbox on
                                // the not-checked-in background, and the row can be tapped.
                                with(mbStatus) {
                                    setText(holder.uiCopiesProvider.getCopy(CheckInStatus.CHECK_IN))
                                    icon = AppCompatResources.getDrawable(
                                        holder.itemView.context,
                                        R.drawable.ic_check_box_outline
                                    )
                                    setTextColor(ContextCompat.getColor(context, R.color.blue_920))
                                    background = ContextCompat.getDrawable(
                                        context,
                                        R.drawable.bg_not_checked_in
                                    )
                                    setIconTintResource(R.color.blue_920)
                                    show()
                                }
                                tvStatus.hide()
                                root.isFocusable = true
                                root.isClickable = true
                            } else if (item is ParticipantItem.Invitee) {
                                // For an Invitee, mbRemove is shown as a borderless SCHEDULED
                                // label and made clickable, so tapping it emits
                                // ParticipantClick.Remove while the row itself stays inert.
                                with(mbRemove) {
                                    setText(holder.uiCopiesProvider.getCopy(CheckInStatus.SCHEDULED))
                                    setTextColor(
                                        ContextCompat.getColor(
                                            binding.mbStatus.context,
                                            R.color.blue_920
                                        )
                                    )
                                    background = null
                                    show()
                                }
                                tvStatus.hide()
                                root.isFocusable = false
                                root.isClickable = false
                                // These flags override the reset at the top of the bind, which
                                // left mbRemove non-clickable.
                                mbRemove.isClickable = true
                                mbRemove.isFocusable = true
                            } else {
                                // Any other subtype gets no status view, no remove button and a
                                // non-clickable row.
                                Log.e("ParticipantListAdapter", "No un-attended view for this item")
                                tvStatus.hide()
                                mbStatus.hide()
                                mbRemove.hide()
                                root.isFocusable = false
                                root.isClickable = false
                            }
                        }
                        // A pending invitation shows mbRevoke as an orange INVITED label with an
                        // end-aligned icon, and may also show the invite button.
                        ProgramParticipationStatus.Unaccepted -> {
                            with(mbRevoke) {
                                // Spreading an empty array passes no format arguments to the
                                // vararg getCopy.
                                text = holder.uiCopiesProvider.getCopy(
                                    CheckInStatus.INVITED_FILTER,
                                    *emptyArray<Any>()
                                )
                                setTextColor(
                                    ContextCompat.getColor(
                                        mbStatus.context,
                                        R.color.orange_160
                                    )
                                )
                                background = null
                                show()
                                icon = AppCompatResources.getDrawable(
                                    holder.itemView.context,
                                    R.drawable.ic_remove_enabled_activity_participant
                                )
                                setIconTintResource(R.color.dashboard_action_not_supported_text)
                                // dpToPx results are truncated to whole pixels by toInt.
                                iconSize = 20f.dpToPx().toInt()
                                iconGravity = MaterialButton.ICON_GRAVITY_END
                                iconPadding = 6f.dpToPx().toInt()
                                root.isFocusable = false
                                root.isClickable = false
                                // mbRevoke is tappable here and emits ParticipantClick.Revoke; the
                                // no-invite Invitee case below turns that off again.
                                isClickable = true
                                isFocusable = true
                            }
                            // mbInviteSent starts locked in this state. The hide calls inside this
                            // block still act on mbRemove and mbNotify, not on mbInviteSent.
                            with(mbInviteSent) {
                                isClickable = false
                                isFocusable = false
                                background = null
                                mbRemove.hide()
                                mbNotify.hide()
                            }
                            mbStatus.hide()
                            tvStatus.hide()
                            // Outcomes: an invited Invitee whose invite was sent shows a green,
                            // non-clickable INVITE_SENT button. An invited Invitee whose invite
                            // was not sent shows a clickable RESEND_INVITE button. An Invitee that
                            // was not invited, or any other subtype, hides the button.
                            if (item is ParticipantItem.Invitee) {
                                if (item.invited) {
                                    mbInviteSent.show()
                                    if (item.inviteSent) {
                                        val color = ContextCompat.getColor(
                                            tvOrganizationName.context,
                                            R.color.green_260
                                        )
                                        mbInviteSent.text =
                                            holder.uiCopiesProvider.getCopy(
                                                CheckInStatus.INVITE_SENT
                                            )
                                        mbInviteSent.setTextColor(color)
                                        // The 4 dp padding is converted to pixels here, unlike
                                        // mbNotify's raw 10.
                                        val padding = 4f.dpToPx().toInt()
                                        with(mbInviteSent) {
                                            setPadding(0, padding, 0, padding)
                                            icon = AppCompatResources.getDrawable(
                                                context,
                                                R.drawable.ic_email_sent
                                            )
                                            setIconTintResource(R.color.green_260)
                                            isClickable = false
                                            isFocusable = false
                                        }
                                    } else {
                                        val color = ContextCompat.getColor(
                                            tvOrganizationName.context,
                                            R.color.blue_link
                                        )
                                        with(mbInviteSent) {
                                            text =
                                                holder.uiCopiesProvider.getCopy(
                                                    CheckInStatus.RESEND_INVITE
                                                )
                                            setTextColor(color)
                                            val padding = 4f.dpToPx().toInt()
                                            setPadding(0, padding, 0, padding)
                                            icon = AppCompatResources.getDrawable(
                                                context,
                                                R.drawable.ic_outgoing_email
                                            )
                                            setIconTintResource(R.color.blue_link)
                                            // Only this case makes mbInviteSent clickable, so
                                            // ResendInvite events come from invited Invitees whose
                                            // invite has not been sent.
                                            isClickable = true
                                            isFocusable = true
                                        }
                                    }
                                } else {
                                    // Without an invitation, mbRevoke stays visible as a plain
                                    // label with no icon and cannot be tapped.
                                    mbInviteSent.hide()
                                    mbInviteSent.isClickable = false
                                    mbInviteSent.isFocusable = false
                                    mbRevoke.icon = null
                                    mbRevoke.isClickable = false
                                    mbRevoke.isFocusable = false
                                }
                            } else {
                                // Non-Invitee items never show the invite button in this state.
                                mbInviteSent.hide()
                                mbInviteSent.isClickable = false
                                mbInviteSent.isFocusable = false
                            }
                        }
                        else -> {
                            // Any other status leaves the status and action buttons hidden. The
                            // organization and info views keep what was set above.
                            Log.e("", "Unexpected program participation status")
                            mbNotify.hide()
                            mbRevoke.hide()
                            mbStatus.hide()
                            tvStatus.hide()
                            mbRemove.hide()
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one row's binding and wires its click streams once, at creation. Holders are recycled,
     * so the same subscriptions serve every item the holder later shows, and positions are looked
     * up at click time rather than captured at bind time.
     */
    class ParticipantViewHolder(
        val binding: ItemParticipantBinding,
        disposables: CompositeDisposable,
        val uiCopiesProvider: UiCopiesProvider,
        val clickRelay: PublishRelay<ParticipantClick>
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            // throttled clicks of the row and its buttons are forwarded with the holder position
            val unit = TimeUnit.MILLISECONDS

            // throttleFirst passes a click, then drops further clicks for 500 ms. Taps at 0, 200
            // and 600 ms emit twice, at 0 and at 600.
            val rowClicks = binding.root.clicks()
                .throttleFirst(500L, unit)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(ParticipantClick.Row(bindingAdapterPosition)) }
            disposables.add(rowClicks)

            // Remove clicks only arrive while bind has made mbRemove clickable, which happens for
            // Invitees in the Unattended state.
            val removeClicks = binding.mbRemove.clicks()
                .throttleFirst(500L, unit)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(ParticipantClick.Remove(bindingAdapterPosition)) }
            disposables.add(removeClicks)

            // Notify clicks only arrive from notification rows whose participant has not been
            // notified yet.
            val notifyClicks = binding.mbNotify.clicks()
                .throttleFirst(500L, unit)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(ParticipantClick.Notify(bindingAdapterPosition)) }
            disposables.add(notifyClicks)

            // Revoke clicks only arrive from rows in the Unaccepted state where mbRevoke was left
            // clickable.
            val revokeClicks = binding.mbRevoke.clicks()
                .throttleFirst(500L, unit)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(ParticipantClick.Revoke(bindingAdapterPosition)) }
            disposables.add(revokeClicks)

            // Invite clicks are reported as ResendInvite, matching the only case in which bind
            // makes mbInviteSent clickable.
            val inviteClicks = binding.mbInviteSent.clicks()
                .throttleFirst(500L, unit)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(ParticipantClick.ResendInvite(bindingAdapterPosition)) }
            disposables.add(inviteClicks)
        }

        // greys out the row and shows the given status text in bold
        fun applyStatus(binding: ItemParticipantBinding, copyText: CopyText) {
            // dark is used only for tvStatus; the name and the other texts are greyed, and
            // bindParticipantItem restores their colors on the next bind.
            with(binding) {
                val grey = ContextCompat.getColor(tvStatus.context, R.color.grey_510)
                val dark = ContextCompat.getColor(tvParticipantName.context, R.color.blue_950)
                tvParticipantName.setTextColor(grey)
                tvOrganizationName.setTextColor(grey)
                tvParticipantJobTitle.setTextColor(grey)
                tvDietaryInfo.setTextColor(grey)
                tvAccessibilityInfo.setTextColor(grey)
                // A cancelled row cannot be tapped, so it emits no Row clicks.
                root.isFocusable = false
                root.isClickable = false
                // The info icons are dimmed to half opacity; the bind resets them to 1.
                ivAccessibilityInfo.alpha = 0.5F
                ivDietaryInfo.alpha = 0.5F
                tvStatus.setTextColor(dark)
                // This getCopy call takes a CopyText, unlike the CheckInStatus lookups used in
                // bindParticipantItem.
                tvStatus.text = uiCopiesProvider.getCopy(copyText)
                // Bold is applied on top of the current typeface. The bind resets tvStatus to
                // NORMAL first, so a recycled row does not stay bold.
                tvStatus.setTypeface(tvStatus.typeface, Typeface.BOLD)
                tvStatus.show()
            }
        }
    }
}
