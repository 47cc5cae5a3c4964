/*
 * A Runnable that fills a SponsorDetailsFragment's sponsor detail layout from its args: it sets
 * the name and description texts, then loads the logo through ImageLoader. Only index 4 has a
 * branch, so with any other index run does nothing.
 */
package tasks

import imageloader.ImageLoader
import sponsor.SponsorDetailsArgs
import sponsor.SponsorDetailsFragment

/** Work posted to a screen's view, chosen by [index]: 4 binds the sponsor's details. */
class IndexedRunnable(private val fragment: SponsorDetailsFragment, private val index: Int, private val args: SponsorDetailsArgs) : Runnable {
    override fun run() {
        when (index) {
            4 -> with(fragment.binding.ilSponsorDetail) {
                tvSponsorName.text = args.name
                tvSponsorDescription.text = args.description
                ImageLoader.loadImage(ImageLoader.ImageLoaderConfig(context = root.context, url = args.logoUrl, imageView = ivSponsorLogo))
            }
        }
    }
}
