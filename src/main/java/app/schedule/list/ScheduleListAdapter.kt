/*
 * Feeds a RecyclerView with a schedule made of section headers and five kinds of rows: individual
 * meetings, organisation meetings, tabletalks, organisation admin slots and activities. The holder
 * for each row is chosen from the integer view type the item reports. ListAdapter holds the list
 * and diffs it with ScheduleItemDiff, and onBindViewHolder reads the neighbouring items to work
 * out each row's divider flags before calling the holder's bind. Shared helpers on the adapter
 * style rows by ScheduleStatus and add sub-type tags, corner backgrounds and the no-show and
 * associate labels, taking all text from the copies provider. Each clickable holder builds a
 * throttled stream of its adapter positions once, in its init block, and hands it to clickEvents,
 * so subscribers get one stream per created holder, not one per item.
 */
package app.schedule.list

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.util.DialogUtils
import app.common.ui.Wrapper
import app.extensions.hide
import app.extensions.show
import app.copy.CopyKey
import app.copies.UiCopiesProvider
import app.dimens.dpToPx
import app.events.ClickSubject
import app.list.ItemAware
import app.list.ItemDecorAware
import app.schedule.ScheduleStatus
import app.schedule.ScheduleTag
import app.schedule.info.bindLocationAndTime
import spannable.SpannableTextBuilder
import spannable.SpannableBuilder
import app.span.image.DrawableSpan
import app.strings.StringKey
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.ItemActivityScheduleBinding
import com.shoptalk.eu.mobile.databinding.ItemMeetingIndividualBinding
import com.shoptalk.eu.mobile.databinding.ItemMeetingListHeaderBinding
import com.shoptalk.eu.mobile.databinding.ItemMeetingOrganisationBinding
import com.shoptalk.eu.mobile.databinding.ItemMeetingTabletalkBinding
import com.shoptalk.eu.mobile.databinding.ItemOrgAdminBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Keeps no list of its own: currentList is whatever was last submitted and diffed with
 * ScheduleItemDiff, and getItem, isHeaderAt and the divider logic all read from that same list.
 */
class ScheduleListAdapter(val copies: UiCopiesProvider) :
    ListAdapter<ScheduleItem, ScheduleListAdapter.ScheduleViewHolder>(ScheduleItemDiff()), ItemAware,
    ItemDecorAware {

    /**
     * Gets one position stream from each clickable holder when that holder is created. The streams
     * are wrapped in ScheduleItemClick.Meeting for individual, organisation, tabletalk and
     * activity rows, and in ScheduleItemClick.OrgAdmin for org admin rows. The positions are
     * absoluteAdapterPosition read at click time, so a subscriber must resolve them against
     * currentList and can receive RecyclerView.NO_POSITION from a holder that is no longer bound.
     */
    val clickEvents = ClickSubject<ScheduleItemClick>()

    // Rounds only the right-hand corners of the program type background.
    private fun View.applyCornerBackground(backgroundRes: Int?) {
        // A null resource leaves the view's current background in place, so a recycled row keeps
        // whatever background its previous item set.
        if (backgroundRes != null) {
            // The cast throws ClassCastException unless the resource inflates to a
            // GradientDrawable, so only shape drawables may be passed here.
            val drawable = ResourcesCompat.getDrawable(context.resources, backgroundRes, null) as GradientDrawable
            val radius = 4f.dpToPx()
            // cornerRadii takes x/y radius pairs in the order top-left, top-right, bottom-right,
            // bottom-left. With 4dp at 3x density (12 px), the array becomes 0,0,12,12,12,12,0,0.
            drawable.cornerRadii = floatArrayOf(0f, 0f, radius, radius, radius, radius, 0f, 0f)
            background = drawable
        }
    }

    /**
     * Builds the fixed no-show text: a cancel icon tinted error_red, a space, then the copy in
     * grey_99. It only sets text, so holders call it once from init and bind just toggles
     * visibility.
     */
    private fun MaterialTextView.applyNoShowLabel() {
        val noShowDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_cancel_unfill)
        if (noShowDrawable != null) {
            noShowDrawable.setTint(ContextCompat.getColor(context, R.color.error_red))
        }
        val builder = SpannableBuilder()
        val iconStyle = SpannableTextBuilder()
        iconStyle.setDrawable(noShowDrawable)
        builder.appendSpan(iconStyle)
        builder.appendText(" ")
        // The empty spread calls the vararg getCopy with no format arguments.
        val label = copies.getCopy(StringKey.MARKED_AS_NO_SHOW, *emptyArray<Any>())
        val labelStyle = SpannableTextBuilder()
        labelStyle.setForegroundColor(ContextCompat.getColor(context, R.color.grey_99))
        builder.appendStyled(labelStyle, label)
        text = builder.build()
    }

    /**
     * For associate-calendar rows, shows an info icon followed by the associate copy filled with
     * associateAddedBy; otherwise hides the view. Both branches set visibility, so a recycled row
     * never keeps the other state.
     */
    private fun applyAssociateLabel(isAssociateCalendar: Boolean, view: MaterialTextView, associateAddedBy: String?) {
        if (isAssociateCalendar) {
            val builder = SpannableBuilder()
            // The !! makes a missing ic_info_small resource fail with NullPointerException at bind
            // time.
            val infoDrawable = AppCompatResources.getDrawable(view.context, R.drawable.ic_info_small)!!
            DrawableCompat.setTint(infoDrawable, ContextCompat.getColor(view.context, R.color.grey_99))
            val iconStyle = SpannableTextBuilder()
            iconStyle.setDrawable(infoDrawable)
            // The icon style covers a single space. The space after it goes straight into
            // builder.content, outside any style, and separates the icon from the label text.
            builder.appendStyled(iconStyle, " ")
            builder.content.append(" ")
            builder.appendText(copies.getCopy(StringKey.ADDED_AS_ASSOCIATE_BY, associateAddedBy))
            view.text = builder.build()
            view.show()
        } else {
            view.hide()
        }
    }

    /**
     * Colours one meeting row by status. Ended greys the texts and icon and shows the elapsed
     * label. Live and Next keep blue location and time with a red or a green state label and
     * arrow. Any other status uses the base colours with the state label hidden. Every branch sets
     * the colours of location, time, name, arrow and icon, which stops a recycled row from keeping
     * the colours of its previous status.
     */
    private fun applyStatusStyle(
        scheduleStatus: ScheduleStatus,
        iconRes: Int,
        icon: ImageView,
        location: MaterialTextView,
        name: MaterialTextView,
        time: MaterialTextView,
        stateIndicator: MaterialTextView,
        arrow: AppCompatImageView
    ) {
        // The icon image is replaced on each bind; the colour filter set by the branch below tints
        // it.
        icon.setImageDrawable(ContextCompat.getDrawable(icon.context, iconRes))
        if (scheduleStatus == ScheduleStatus.Ended) {
            location.setTextColor(ContextCompat.getColor(location.context, R.color.grey_99))
            time.setTextColor(ContextCompat.getColor(icon.context, R.color.grey_99))
            name.setTextColor(ContextCompat.getColor(name.context, R.color.grey_99))
            stateIndicator.text = copies.getCopy(CopyKey.ELAPSED)
            stateIndicator.setTextColor(ContextCompat.getColor(stateIndicator.context, R.color.grey_75))
            arrow.setColorFilter(ContextCompat.getColor(arrow.context, R.color.grey_22))
            icon.setColorFilter(ContextCompat.getColor(icon.context, R.color.grey_99))
            stateIndicator.show()
        } else if (scheduleStatus is ScheduleStatus.Live) {
            location.setTextColor(ContextCompat.getColor(location.context, R.color.blue_960))
            time.setTextColor(ContextCompat.getColor(time.context, R.color.blue_960))
            name.setTextColor(ContextCompat.getColor(name.context, R.color.grey_22))
            stateIndicator.text = copies.getCopy(CopyKey.LIVE)
            stateIndicator.setTextColor(ContextCompat.getColor(stateIndicator.context, R.color.error_red))
            arrow.setColorFilter(ContextCompat.getColor(arrow.context, R.color.error_red))
            icon.setColorFilter(ContextCompat.getColor(icon.context, R.color.grey_22))
            stateIndicator.show()
        } else if (scheduleStatus is ScheduleStatus.Next) {
            location.setTextColor(ContextCompat.getColor(location.context, R.color.blue_960))
            time.setTextColor(ContextCompat.getColor(time.context, R.color.blue_960))
            name.setTextColor(ContextCompat.getColor(name.context, R.color.grey_22))
            stateIndicator.text = copies.getCopy(CopyKey.NEXT)
            stateIndicator.setTextColor(ContextCompat.getColor(stateIndicator.context, R.color.green_dark))
            arrow.setColorFilter(ContextCompat.getColor(arrow.context, R.color.green_dark))
            icon.setColorFilter(ContextCompat.getColor(icon.context, R.color.grey_22))
            stateIndicator.show()
        } else {
            location.setTextColor(ContextCompat.getColor(location.context, R.color.blue_960))
            time.setTextColor(ContextCompat.getColor(time.context, R.color.blue_960))
            name.setTextColor(ContextCompat.getColor(name.context, R.color.grey_22))
            arrow.setColorFilter(ContextCompat.getColor(arrow.context, R.color.grey_22))
            icon.setColorFilter(ContextCompat.getColor(icon.context, R.color.grey_22))
            // The state text is left as it was here, but the view is hidden, so the old text is
            // not seen.
            stateIndicator.hide()
        }
    }

    /**
     * Shows the tag chip for a sub-type, or hides it when there is none. The text is replaced only
     * when the tag has a copy key, so a tag without one keeps the text from the view's previous
     * binding.
     */
    private fun MaterialTextView.applySubType(scheduleStatus: ScheduleStatus, subType: Wrapper<ScheduleTag>?) {
        if (subType != null) {
            val copyKey = subType.value.copyKey
            if (copyKey != null) {
                text = copies.getCopy(copyKey)
            }
            show()
            // Ended rows ignore the tag's own colours and use the inactive grey text and
            // background.
            if (scheduleStatus == ScheduleStatus.Ended) {
                setTextColor(ContextCompat.getColor(context, R.color.grey_99))
                background = ContextCompat.getDrawable(context, R.drawable.schedule_detail_tag_bg_inactive)
            } else {
                val tagColor = subType.value.textColorRes
                if (tagColor != null) {
                    // The colour value is converted to Int. -1 takes the themed colour resolved
                    // from R.attr.primaryDarkBg through DialogUtils.resolveColor; any other value
                    // is used as a color resource id. A null colour or background leaves the
                    // view's previous one in place.
                    val colorId = tagColor.toInt()
                    if (colorId == -1) {
                        setTextColor(DialogUtils.resolveColor(context, R.attr.primaryDarkBg))
                    } else {
                        setTextColor(ContextCompat.getColor(context, colorId))
                    }
                }
                val tagBackground = subType.value.backgroundRes
                if (tagBackground != null) {
                    background = ContextCompat.getDrawable(context, tagBackground.toInt())
                }
            }
        } else {
            hide()
        }
    }

    /**
     * Exposes the submitted list for ItemAware; it is the same list that getItem reads.
     */
    override fun getCurrentItems(): List<*> = currentList

    /**
     * Reported for ItemDecorAware and also used by onBindViewHolder to decide the divider flags of
     * neighbouring rows.
     */
    override fun isHeaderAt(position: Int): Boolean = getItem(position).isHeader

    /**
     * The value returned by the item's viewType() must be one of those handled in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).viewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        // Maps view types to holders: 100 header, 101 individual meeting, 102 tabletalk, 103
        // organisation meeting, 105 activity, 106 org admin. Any other value throws, so a new item
        // kind needs both a viewType() value and a case here.
        return when (viewType) {
            100 -> {
                // attachToRoot is false because RecyclerView adds the item view itself; passing
                // parent still gives the inflated layout its LayoutParams.
                SectionHeaderViewHolder(
                    ItemMeetingListHeaderBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            101 -> {
                IndividualMeetingViewHolder(
                    ItemMeetingIndividualBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            103 -> {
                OrganisationMeetingViewHolder(
                    ItemMeetingOrganisationBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            102 -> {
                TabletalkViewHolder(
                    ItemMeetingTabletalkBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            106 -> {
                OrgAdminViewHolder(
                    ItemOrgAdminBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            105 -> {
                ActivityViewHolder(
                    ItemActivityScheduleBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            else -> throw IllegalArgumentException(
                "No mapping view holder found for view type = $viewType"
            )
        }
    }

    /**
     * Works out the two divider flags from the neighbouring items before binding; header rows get
     * both flags false.
     */
    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        val isHeader = isHeaderAt(position)
        var hideDivider = false
        var isItemInLastSection = false
        if (!isHeader) {
            val currentItems = currentList
            // Example list [Header, A, B, Header, C]. A at position 1 is followed by B, so the
            // flag is false. B at position 2 is followed by a header, so it is true. C at position
            // 4 is the last index, so the flag is false here.
            hideDivider =
                if (position == currentItems.lastIndex) false else getItem(position + 1).isHeader
            if (position != 0) {
                getItem(position - 1).isHeader
            }
            // True only for the final item of the whole list, not for every item after the last
            // header; in the example above only C gets it.
            isItemInLastSection = position == currentItems.lastIndex
        }
        holder.bind(getItem(position), hideDivider, isItemInLastSection)
    }

    inner class SectionHeaderViewHolder(binding: ItemMeetingListHeaderBinding) :
        ScheduleViewHolder(binding.root) {

        private val sectionHeader: MaterialTextView = binding.tvMeetingSectionHeader

        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            // The cast throws ClassCastException if a non-header item reports view type 100. Both
            // divider flags are ignored for headers.
            val header = item as ScheduleItem.SectionHeader
            sectionHeader.text = header.sectionHeader
        }
    }

    inner class OrganisationMeetingViewHolder(private val binding: ItemMeetingOrganisationBinding) :
        ScheduleViewHolder(binding.root) {

        /**
         * Runs once per holder, not once per bind: the fixed label texts are set here and the
         * click stream is handed to the adapter.
         */
        init {
            binding.tvNoShowLabel.applyNoShowLabel()
            // The conflict label text never changes; bind only shows or hides it.
            binding.tvOverlapLabel.text = copies.getCopy(CopyKey.CONFLICT, *emptyArray<Any>())
            // throttleFirst lets the first click in each 500 ms window through and drops the rest,
            // so taps at 0, 200 and 600 ms give two events. The position is read inside map at
            // click time, so it reflects where the holder is now, and observeOn delivers it on the
            // main thread.
            val positionClicks = binding.clMeetingDataContainer.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .map { absoluteAdapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
            clickEvents.accept(ScheduleItemClick.Meeting(positionClicks))
        }

        /**
         * Every optional part is explicitly shown or hidden and every background is reset, so
         * nothing carries over from the item this view showed before.
         */
        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            val meeting = item as ScheduleItem.OrganisationMeeting
            binding.tvNamePrimaryParticipant.text = meeting.name
            if (meeting.isConflicting) {
                binding.tvOverlapLabel.show()
                // Alpha 180 of 255 makes the login_error colour about 71% opaque behind
                // conflicting meetings.
                binding.clMeetingDataContainer.setBackgroundColor(
                    ColorUtils.setAlphaComponent(
                        ContextCompat.getColor(itemView.context, R.color.login_error),
                        180
                    )
                )
            } else {
                binding.tvOverlapLabel.hide()
                binding.clMeetingDataContainer.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.white)
                )
            }
            // applyStatusStyle runs later on the same location and time views, so the colours it
            // sets are the last ones applied.
            binding.ilLocationAndTime.bindLocationAndTime(
                meeting.location,
                meeting.time,
                meeting.date,
                meeting.scheduleStatus,
            )
            binding.ivProgramTypeBackground.applyCornerBackground(meeting.programTypeBackgroundRes)
            applyAssociateLabel(meeting.isAssociateCalendar, binding.tvAssociateLabel, meeting.associateAddedBy)
            // Only visibility changes here; the label text was built once in init.
            if (meeting.showNoShowLabel) binding.tvNoShowLabel.show() else binding.tvNoShowLabel.hide()
            applyDividerVisibility(
                binding.vMeetingDivider,
                binding.vMeetingHeaderPaddingBottom,
                hideDivider,
                isItemInLastSection
            )
            applyStatusStyle(
                meeting.scheduleStatus,
                meeting.programTypeIconRes,
                binding.ivProgramTypeIcon,
                binding.ilLocationAndTime.tvLocation,
                binding.tvNamePrimaryParticipant,
                binding.ilLocationAndTime.tvTime,
                binding.tvStateIndicator,
                binding.icArrow
            )
            // Uses the organisation item's meetingSubType for the tag chip.
            binding.mbMeetingSubTypeLabel.applySubType(meeting.scheduleStatus, meeting.meetingSubType)
        }
    }

    inner class IndividualMeetingViewHolder(private val binding: ItemMeetingIndividualBinding) :
        ScheduleViewHolder(binding.root) {

        init {
            // Same one-time setup as the organisation row, but with no conflict label.
            binding.tvNoShowLabel.applyNoShowLabel()
            val positionClicks = binding.clMeetingDataContainer.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .map { absoluteAdapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
            clickEvents.accept(ScheduleItemClick.Meeting(positionClicks))
        }

        @SuppressLint("SetTextI18n")
        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            val meeting = item as ScheduleItem.IndividualMeeting
            binding.ilLocationAndTime.bindLocationAndTime(
                meeting.location,
                meeting.time,
                meeting.date,
                meeting.scheduleStatus,
            )
            binding.tvNamePrimaryParticipant.text = meeting.name
            binding.tvPosition.text = meeting.position
            binding.tvCompany.text = meeting.companyName
            // description fills the representative line; a null or empty value hides that view.
            val representative = meeting.description
            if (!representative.isNullOrEmpty()) {
                // Builds the label in italic regular font with grey_102, two unstyled spaces, then
                // the representative name in bold with grey_500.
                val builder = SpannableBuilder()
                val label = copies.getCopy(CopyKey.REPRESENTATIVE)
                val labelStyle = SpannableTextBuilder()
                val root = binding.root
                labelStyle.setForegroundColor(ContextCompat.getColor(root.context, R.color.grey_102))
                labelStyle.setFontFamily(ResourcesCompat.getFont(root.context, R.font.regular))
                labelStyle.setStyle(SpannableTextBuilder.Style.ITALIC)
                builder.appendStyled(labelStyle, label)
                builder.content.append("  ")
                val nameStyle = SpannableTextBuilder()
                nameStyle.setForegroundColor(ContextCompat.getColor(root.context, R.color.grey_500))
                nameStyle.setFontFamily(ResourcesCompat.getFont(root.context, R.font.bold))
                nameStyle.setStyle(SpannableTextBuilder.Style.NORMAL)
                builder.appendStyled(nameStyle, representative)
                binding.tvMeetingRepName.text = builder.build()
                binding.tvMeetingRepName.show()
            } else {
                binding.tvMeetingRepName.hide()
            }
            // A null background resource leaves the previous row's background in place (see
            // applyCornerBackground).
            binding.ivProgramTypeBackground.applyCornerBackground(meeting.programTypeBackgroundRes)
            applyAssociateLabel(meeting.isAssociateCalendar, binding.tvAssociateLabel, meeting.associateAddedBy)
            if (meeting.showNoShowLabel) binding.tvNoShowLabel.show() else binding.tvNoShowLabel.hide()
            applyDividerVisibility(
                binding.vMeetingDivider,
                binding.vMeetingHeaderPaddingBottom,
                hideDivider,
                isItemInLastSection
            )
            applyStatusStyle(
                meeting.scheduleStatus,
                meeting.programTypeIconRes,
                binding.ivProgramTypeIcon,
                binding.ilLocationAndTime.tvLocation,
                binding.tvNamePrimaryParticipant,
                binding.ilLocationAndTime.tvTime,
                binding.tvStateIndicator,
                binding.icArrow
            )
            // Uses the individual item's subType for the tag chip.
            binding.mbMeetingSubTypeLabel.applySubType(meeting.scheduleStatus, meeting.subType)
        }
    }

    inner class TabletalkViewHolder(private val binding: ItemMeetingTabletalkBinding) :
        ScheduleViewHolder(binding.root) {

        /**
         * The views are looked up once per holder, so bind only reads these fields.
         */
        private val tabletalkTime: MaterialTextView = binding.ilLocationAndTime.tvTime
        private val meetingTabletalkLabelTitle: MaterialTextView = binding.tvTabletalkTopic
        private val tabletalkStateIndicator: MaterialTextView = binding.tvStateIndicator
        private val meetingTabletalkDivider: View = binding.vTabletalkDivider
        private val tabletalkHeaderPaddingBottom: View = binding.vTabletalkHeaderPaddingBottom
        private val tabletalkMeetingType: MaterialTextView = binding.mbTabletalkSubTypeLabel
        private val tabletalkLocation: MaterialTextView = binding.ilLocationAndTime.tvLocation
        private val tabletalkArrow: AppCompatImageView = binding.icArrow
        private val meetingParticipantCount: MaterialTextView = binding.tvTabletalkParticipantCount
        private val programTypeIcon: ImageView = binding.ivProgramTypeIcon
        private val programTypeBackground: ImageView = binding.ivProgramTypeBackground

        init {
            // Clicks come from the tabletalk data container and are reported as Meeting clicks,
            // throttled in the same way as the other rows.
            val positionClicks = binding.clTabletalkDataContainer.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .map { absoluteAdapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
            clickEvents.accept(ScheduleItemClick.Meeting(positionClicks))
        }

        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            // The cast throws if an item other than a Tabletalk reports view type 102.
            val tabletalk = item as ScheduleItem.Tabletalk
            applyDividerVisibility(
                meetingTabletalkDivider,
                tabletalkHeaderPaddingBottom,
                hideDivider,
                isItemInLastSection
            )
            binding.ilLocationAndTime.bindLocationAndTime(
                tabletalk.location,
                tabletalk.time,
                tabletalk.date,
                tabletalk.scheduleStatus,
            )

            // Participant Count
            if (tabletalk.tabletalkParticipantDetail.participants.isNotEmpty()) {
                // 20dp is rounded down to whole pixels, e.g. 60 px at 3x density. The drawable
                // needs explicit bounds because a Drawable draws only inside its bounds, and this
                // one is placed into a DrawableSpan.
                val iconSize = 20f.dpToPx().toInt()
                val participantDrawable = AppCompatResources.getDrawable(
                    binding.root.context,
                    R.drawable.ic_human_group
                )
                // Ended tabletalks use grey_99 for both the icon tint and the count text; all
                // other statuses use blue_950.
                val textColor =
                    if (tabletalk.scheduleStatus is ScheduleStatus.Ended) R.color.grey_99 else R.color.blue_950
                if (participantDrawable != null) {
                    participantDrawable.setTint(ContextCompat.getColor(binding.root.context, textColor))
                }
                val builder = SpannableBuilder()
                val iconStyle = SpannableTextBuilder()
                // The !! throws NullPointerException if ic_human_group cannot be loaded.
                participantDrawable!!.setBounds(0, 0, iconSize, iconSize)
                iconStyle.spans.add(DrawableSpan(participantDrawable, 0))
                builder.appendSpan(iconStyle)
                builder.appendText(" ")
                // The participant count is passed as the quantity, so the copy can differ with the
                // number, e.g. 1 versus 3 participants.
                val participantCount = copies.getQuantityCopy(
                    StringKey.SCHEDULE_TABLETALK_PARTICIPANT_COUNT,
                    tabletalk.tabletalkParticipantDetail.participants.size
                )
                val countStyle = SpannableTextBuilder()
                countStyle.setForegroundColor(ContextCompat.getColor(binding.root.context, textColor))
                builder.appendStyled(countStyle, participantCount)
                meetingParticipantCount.text = builder.build()
                meetingParticipantCount.show()
            } else {
                meetingParticipantCount.hide()
            }

            // Tabletalk Topic
            val topic = tabletalk.tabletalkTopic
            if (topic != null) {
                // Only the "Topic: " prefix carries this span colour. The topic text itself takes
                // the text colour set in the status block below, so on a Live row both end up
                // grey_22, each by its own route.
                val topicColor = if (tabletalk.scheduleStatus == ScheduleStatus.Ended) {
                    ContextCompat.getColor(itemView.context, R.color.grey_99)
                } else {
                    ContextCompat.getColor(itemView.context, R.color.grey_22)
                }
                val builder = SpannableBuilder()
                val tabletalkPlaceholder = copies.getCopy(StringKey.TOPIC).plus(": ")
                val topicStyle = SpannableTextBuilder()
                topicStyle.setForegroundColor(topicColor)
                builder.appendStyled(topicStyle, tabletalkPlaceholder)
                builder.appendText(topic)
                meetingTabletalkLabelTitle.text = builder.build()
            } else {
                // Clearing the text keeps a recycled row from showing the previous tabletalk's
                // topic.
                meetingTabletalkLabelTitle.text = null
            }

            // Program type icon and background
            programTypeIcon.setImageDrawable(
                ContextCompat.getDrawable(programTypeIcon.context, tabletalk.programTypeIconRes)
            )
            // Unlike the meeting rows, the background here is always the fixed tabletalk drawable
            // and gets no corner rounding.
            programTypeBackground.setImageDrawable(
                ContextCompat.getDrawable(
                    programTypeBackground.context,
                    R.drawable.bg_schedule_listing_tabletalk
                )
            )

            // Status
            when (tabletalk.scheduleStatus) {
                // Follows the same colour rules as applyStatusStyle, with the topic line in place
                // of the name.
                ScheduleStatus.Ended -> {
                    tabletalkLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    tabletalkTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    meetingTabletalkLabelTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    tabletalkStateIndicator.text = copies.getCopy(CopyKey.ELAPSED)
                    binding.tvStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_75))
                    tabletalkArrow.setColorFilter(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    programTypeIcon.setColorFilter(ContextCompat.getColor(programTypeIcon.context, R.color.grey_99))
                    tabletalkStateIndicator.show()
                }
                is ScheduleStatus.Live -> {
                    tabletalkLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    tabletalkTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    meetingTabletalkLabelTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    tabletalkStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.error_red))

                    tabletalkStateIndicator.text = copies.getCopy(CopyKey.LIVE)
                    tabletalkArrow.setColorFilter(ContextCompat.getColor(itemView.context, R.color.error_red))
                    programTypeIcon.setColorFilter(ContextCompat.getColor(programTypeIcon.context, R.color.grey_22))
                    tabletalkStateIndicator.show()
                }
                is ScheduleStatus.Next -> {
                    tabletalkLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    tabletalkTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    meetingTabletalkLabelTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    tabletalkStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_dark))

                    tabletalkStateIndicator.text = copies.getCopy(CopyKey.NEXT)
                    tabletalkArrow.setColorFilter(ContextCompat.getColor(itemView.context, R.color.green_dark))
                    programTypeIcon.setColorFilter(ContextCompat.getColor(programTypeIcon.context, R.color.grey_22))
                    tabletalkStateIndicator.show()
                }
                else -> {
                    tabletalkLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    tabletalkTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    meetingTabletalkLabelTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    tabletalkArrow.setColorFilter(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    programTypeIcon.setColorFilter(
                        ContextCompat.getColor(
                            programTypeIcon.context,
                            R.color.grey_22
                        )
                    )
                    tabletalkStateIndicator.hide()
                }
            }

            // Tabletalk Subtype
            val subType = tabletalk.tabletalkSubType
            // Follows the same rules as applySubType. The chip is hidden when there is no
            // sub-type, and its text changes only when a copy key exists. Ended rows get the
            // inactive grey style. Other rows get the tag's colour (-1 meaning the primaryDarkBg
            // theme colour) and its background.
            if (subType != null) {
                val tag = subType.value
                val copyKey = tag.copyKey
                if (copyKey != null) tabletalkMeetingType.text = copies.getCopy(copyKey)
                tabletalkMeetingType.show()

                if (tabletalk.scheduleStatus == ScheduleStatus.Ended) {
                    tabletalkMeetingType.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    tabletalkMeetingType.background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.schedule_detail_tag_bg_inactive
                        )
                } else {
                    val tagColor = tag.textColorRes
                    if (tagColor != null) {
                        val colorId = tagColor.toInt()
                        if (colorId == -1)
                            tabletalkMeetingType.setTextColor(
                                DialogUtils.resolveColor(
                                    itemView.context,
                                    R.attr.primaryDarkBg
                                )
                            )
                        else tabletalkMeetingType.setTextColor(ContextCompat.getColor(itemView.context, colorId))
                    }
                    val tagBackground = tag.backgroundRes
                    if (tagBackground != null) {
                        val backgroundId = tagBackground.toInt()
                        tabletalkMeetingType.background = ContextCompat.getDrawable(itemView.context, backgroundId)
                    }
                }
            } else {
                tabletalkMeetingType.hide()
            }
        }
    }

    inner class OrgAdminViewHolder(private val binding: ItemOrgAdminBinding) :
        ScheduleViewHolder(binding.root) {

        init {
            // This is the only holder that wraps its stream in ScheduleItemClick.OrgAdmin.
            val positionClicks = binding.clMeetingDataContainer.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .map { absoluteAdapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
            clickEvents.accept(ScheduleItemClick.OrgAdmin(positionClicks))
        }

        /**
         * Org admin rows get no status styling, tags or labels; only the texts and the divider
         * state are set.
         */
        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            val orgAdmin = item as ScheduleItem.OrgAdmin
            // Passes no location and no status, only the time and date.
            binding.ilLocationAndTime.bindLocationAndTime(
                null,
                orgAdmin.time,
                orgAdmin.date,
                null,
            )
            binding.tvNamePrimaryParticipant.text = orgAdmin.name
            binding.tvPosition.text = orgAdmin.position
            binding.tvCompany.text = orgAdmin.companyName
            applyDividerVisibility(
                binding.vMeetingDivider,
                binding.vMeetingHeaderPaddingBottom,
                hideDivider,
                isItemInLastSection
            )
        }
    }

    inner class ActivityViewHolder(private val binding: ItemActivityScheduleBinding) :
        ScheduleViewHolder(binding.root) {

        private val divider: View = binding.vTabletalkDivider
        private val bottomPadding: View = binding.vActivityHeaderPaddingBottom
        private val sponsoredBy: MaterialTextView = binding.tvActivitySponsoredBy
        private val location = binding.ilLocationAndTime

        init {
            // The whole row is the click target here, and its clicks are reported as Meeting.
            val positionClicks = binding.root.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .map { absoluteAdapterPosition }
                .observeOn(AndroidSchedulers.mainThread())
            clickEvents.accept(ScheduleItemClick.Meeting(positionClicks))
        }

        override fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean) {
            // The cast throws if an item other than an Activity reports view type 105.
            val activity = item as ScheduleItem.Activity
            // Divider
            applyDividerVisibility(divider, bottomPadding, hideDivider, isItemInLastSection)

            // Program type icon
            binding.ivProgramTypeIcon.setImageDrawable(
                ContextCompat.getDrawable(itemView.context, activity.programTypeIconRes)
            )

            // Location Info
            location.bindLocationAndTime(
                activity.location,
                activity.time,
                activity.date,
                activity.scheduleStatus,
            )
            binding.tvActivityName.text = activity.title
            val sponsorName = activity.sponsorName
            // The sponsor text and sponsor image share one colour: grey_99 for Ended and blue_950
            // otherwise. A null or empty sponsor hides only the text view; this method never
            // changes ivSponsoredImage's visibility or resets its tint.
            if (!sponsorName.isNullOrEmpty()) {
                val colorRes =
                    if (activity.scheduleStatus is ScheduleStatus.Ended) R.color.grey_99 else R.color.blue_950
                binding.ivSponsoredImage.setColorFilter(
                    ContextCompat.getColor(binding.root.context, colorRes)
                )
                val builder = SpannableBuilder()
                val sponsorStyle = SpannableTextBuilder()
                sponsorStyle.setForegroundColor(ContextCompat.getColor(binding.root.context, colorRes))
                builder.appendStyled(sponsorStyle, sponsorName)
                sponsoredBy.text = builder.build()
                sponsoredBy.show()
            } else {
                sponsoredBy.hide()
            }

            // State color
            when (activity.scheduleStatus) {
                // sponsoredBy gets a text colour in every branch, even when hidden. The foreground
                // span set above covers the whole sponsor name, so the span colour is what the
                // reader sees.
                ScheduleStatus.Ended -> {
                    location.tvLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    location.tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    sponsoredBy.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    binding.tvActivityName.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_99))
                    binding.tvStateIndicator.text = copies.getCopy(CopyKey.ELAPSED)
                    binding.tvStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_75))
                    binding.icArrow.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_22)
                    )
                    binding.ivProgramTypeIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_99)
                    )
                    binding.tvStateIndicator.show()
                }
                is ScheduleStatus.Next -> {
                    location.tvLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    location.tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    sponsoredBy.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    binding.tvActivityName.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    binding.tvStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.green_dark))
                    binding.tvStateIndicator.text = copies.getCopy(CopyKey.NEXT)
                    binding.icArrow.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.green_dark)
                    )
                    binding.ivProgramTypeIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_22)
                    )
                    binding.tvStateIndicator.show()
                }
                is ScheduleStatus.Live -> {
                    location.tvLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    location.tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    sponsoredBy.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    binding.tvActivityName.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    binding.tvStateIndicator.setTextColor(ContextCompat.getColor(itemView.context, R.color.error_red))
                    binding.tvStateIndicator.text = copies.getCopy(CopyKey.LIVE)
                    binding.icArrow.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.error_red)
                    )
                    binding.ivProgramTypeIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_22)
                    )
                    binding.tvStateIndicator.show()
                }
                else -> {
                    location.tvLocation.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    location.tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    sponsoredBy.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_960))
                    binding.tvActivityName.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_22))
                    binding.icArrow.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_22)
                    )
                    binding.ivProgramTypeIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.grey_22)
                    )
                    binding.tvStateIndicator.hide()
                }
            }
        }
    }

    /**
     * Declared inner so that each subclass can reach the adapter's copies, clickEvents and styling
     * helpers. bind receives the divider flags computed in onBindViewHolder.
     */
    abstract inner class ScheduleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: ScheduleItem, hideDivider: Boolean, isItemInLastSection: Boolean)

        /**
         * The divider and the bottom padding view always take opposite visibility. The divider is
         * hidden and the padding shown for the last row before a header and for the last row of
         * the list.
         */
        fun applyDividerVisibility(divider: View, bottomHeaderPadding: View, hideDivider: Boolean, isItemInLastSection: Boolean) {
            if (hideDivider || isItemInLastSection) {
                divider.hide()
                bottomHeaderPadding.show()
            } else {
                divider.show()
                bottomHeaderPadding.hide()
            }
        }
    }
}
