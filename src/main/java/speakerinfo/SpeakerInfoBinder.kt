/*
 * Fills a speaker info binding from plain values. The photo loads through ImageLoader as a circle,
 * using the placeholder drawable both while loading and on failure. The name is set as given.
 * Designation, organisation and social link go through showText.
 */
package speakerinfo

import android.widget.TextView
import app.extensions.setVisibleOrGone
import app.speaker.bindings.SpeakerInfoBinding
import com.shoptalk.eu.mobile.R
import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig

/** Shows a speaker's photo, name, designation, organisation and link; empty texts are hidden. */
object SpeakerInfoBinder {
    fun bind(
        binding: SpeakerInfoBinding,
        imageUrl: String?,
        name: String,
        designation: String?,
        organisation: String?,
        socialMediaUrl: String?,
    ) {
        ImageLoader.loadImage(
            ImageLoaderConfig(binding.root.context, imageUrl, imageView = binding.ivSpeakerImage,
                placeHolder = R.drawable.ic_image_placeholder, fallback = R.drawable.ic_image_placeholder, isCircular = true)
        )
        binding.tvSpeakerName.text = name
        binding.tvDesignation.showText(designation)
        binding.tvCompany.showText(organisation)
        binding.tvSocialMediaUrl.showText(socialMediaUrl)
    }

    /**
     * Sets the text even when blank, then hides the view for null, empty or whitespace-only values
     * such as "  ".
     */
    private fun TextView.showText(value: String?) {
        text = value
        setVisibleOrGone(!value.isNullOrBlank())
    }
}
