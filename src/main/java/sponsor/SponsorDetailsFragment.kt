/*
 * A fragment that shows sponsor details read from a SponsorDetailsArgs parcel in its arguments and
 * lets the user close it or open the sponsor's link. onViewCreated requires the parcel, posts an
 * IndexedRunnable holding it to the view's queue, then subscribes throttled close and sponsor-name
 * clicks into the base class's disposables.
 */
package sponsor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.BaseFragment
import com.norrovan.base.databinding.FragmentSponsorDetailsBinding
import com.shoptalk.eu.mobile.R
import common.BaseParcel
import java.util.concurrent.TimeUnit
import app.screen.ScreenController
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import tasks.IndexedRunnable
import app.util.DialogUtils
import app.viewbinding.viewBinding

class SponsorDetailsFragment : BaseFragment() {
    companion object

    val binding by viewBinding(FragmentSponsorDetailsBinding::bind)
    override val controller: ScreenController? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // inject() runs ahead of super.onCreate, so whatever it sets up is already in place
        // when the base class's onCreate runs.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_sponsor_details,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are stored under the class name of the parcel
        val key = SponsorDetailsArgs::class.java.name
        // Missing arguments and a missing key both fall through to null, which the throw below
        // turns into an IllegalStateException.
        val parcel: BaseParcel? = if (arguments?.containsKey(key) == true) {
            requireArguments().getParcelable(key)
        } else {
            null
        }
        // A parcel of another BaseParcel type stored under this key fails the cast with a
        // ClassCastException.
        val args = (parcel
            ?: throw IllegalStateException(
                "Parcel ${SponsorDetailsArgs::class.java.name} not found in ${SponsorDetailsFragment::class.java.name}"
            )) as SponsorDetailsArgs
        // The runnable is queued on the view instead of being run here, so it runs only after
        // onViewCreated has returned.
        view.post(IndexedRunnable(this@SponsorDetailsFragment, 4, args))
        val closeObserver = Consumer<Unit> { dismiss() }
        // Uses the same 500 ms throttleFirst window as the adapter rows; observeOn keeps dismiss
        // on the main thread.
        val closeClicks = binding.ivSponsorDetailClose.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(closeObserver)
        disposables.add(closeClicks)
        // With no link, taps on the sponsor name do nothing.
        val sponsorNameObserver = Consumer<Unit> {
            if (args.link != null)
                DialogUtils.openUrl(requireContext(), childFragmentManager, args.link)
        }
        val sponsorNameClicks = binding.ilSponsorDetail.tvSponsorName.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(sponsorNameObserver)
        disposables.add(sponsorNameClicks)
    }
}
