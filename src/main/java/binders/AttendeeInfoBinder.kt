/*
 * Fills the attendee info views from a SelectionItem.Attendee: the name and company as text, and
 * the photo loaded as a circle, with R.drawable.ic_personicon as both placeholder and fallback.
 */
package binders

import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig
import infoviews.AttendeeInfoBinding
import model.SelectionItem
import com.shoptalk.eu.mobile.R

object AttendeeInfoBinder {
    fun bind(binding: AttendeeInfoBinding, attendee: SelectionItem.Attendee) {
        binding.tvAttendeeName.text = attendee.name
        binding.tvAttendeeCompany.text = attendee.company
        val photo = binding.ivAttendeePhoto
        ImageLoader.loadImage(ImageLoaderConfig(photo.context, attendee.photoUrl, imageView = photo, placeHolder = R.drawable.ic_personicon, fallback = R.drawable.ic_personicon, isCircular = true))
    }
}
