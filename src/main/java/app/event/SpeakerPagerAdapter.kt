/*
 * Supplies one pager page per speaker. instantiateItem inflates the page layout and checks its
 * required children. It fills the info header through SpeakerInfoBinder and the description
 * through bindDescription, then adds the page to the container. The page view itself is the key
 * object, which isViewFromObject compares and destroyItem removes. Clicks on the info header go to
 * onSpeakerClick with that page's speaker.
 */
package app.event

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.viewbinding.ViewBindings
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.speaker.Speaker
import app.speaker.bindings.SpeakerInfoBinding
import speakerinfo.SpeakerInfoBinder
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R

class SpeakerPagerAdapter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val fragmentManager: FragmentManager,
    private val pager: ViewPager,
    private val speakers: List<Speaker>,
    private val onSpeakerClick: (Speaker) -> Unit
) : PagerAdapter() {
    /**
     * The page count follows the size of speakers, and position i shows speakers[i].
     */
    override fun getCount(): Int = speakers.size

    /**
     * True only for the exact view that instantiateItem returned, since that view is the page key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated against pager for layout params but not attached; container.addView below
        // attaches it.
        val item = LayoutInflater.from(pager.context)
            .inflate(R.layout.item_speaker_list_bottomsheet, pager, false)

        // missingId records the view being looked up, so the exception names the first absent
        // child; nsvData, topGreenView, tvDescriptionTitle and vDivider are checked but not used
        // further.
        var missingId = R.id.ilSpeakerInfo
        val view = ViewBindings.findChildViewById<View>(item, R.id.ilSpeakerInfo)
        if (view != null) {
            val ilSpeakerInfo = SpeakerInfoBinding.bind(view)
            missingId = R.id.nsvData
            if (ViewBindings.findChildViewById<NestedScrollView>(item, R.id.nsvData) != null) {
                missingId = R.id.topGreenView
                if (ViewBindings.findChildViewById<View>(item, R.id.topGreenView) != null) {
                    missingId = R.id.tvDesc
                    val tvDesc = ViewBindings.findChildViewById<DescriptionTextView>(item, R.id.tvDesc)
                    if (tvDesc != null) {
                        missingId = R.id.tvDescriptionTitle
                        if (ViewBindings.findChildViewById<TextView>(item, R.id.tvDescriptionTitle) != null) {
                            missingId = R.id.vDivider
                            if (ViewBindings.findChildViewById<View>(item, R.id.vDivider) != null) {
                                val layout = item as ConstraintLayout
                                val speaker = speakers[position]
                                SpeakerInfoBinder.bind(
                                    ilSpeakerInfo,
                                    speaker.imageUrl,
                                    speaker.name,
                                    speaker.designation,
                                    speaker.company,
                                    speaker.links
                                )
                                // The description also receives the lifecycle scope and fragment
                                // manager that the fragment handed in.
                                tvDesc.bindDescription(
                                    speaker.description,
                                    lifecycleScope,
                                    fragmentManager
                                )

                                ilSpeakerInfo.root.setOnClickListener { onSpeakerClick(speaker) }
                                container.addView(layout)
                                return layout
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + item.resources.getResourceName(missingId)
        )
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Detaches the page view that instantiateItem returned for this position.
        container.removeView(`object` as? View)
    }
}
