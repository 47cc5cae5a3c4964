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
import screen.ScreenOptions
import tasks.IndexedRunnable
import app.util.DialogUtils
import app.viewbinding.viewBinding

class SponsorDetailsFragment : BaseFragment() {
    companion object

    val binding by viewBinding(FragmentSponsorDetailsBinding::bind)
    override fun screenOptions(): ScreenOptions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // beforeCreate() runs ahead of super.onCreate, so whatever it sets up is already in place
        // when the base class's onCreate runs.
        beforeCreate()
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
        // Missing arguments and a missing key both become null here and then fail below, with a
        // message naming both classes.
        val parcel: BaseParcel? = if (arguments?.containsKey(key) == true) {
            requireArguments().getParcelable(key)
        } else {
            null
        }
        // The cast throws ClassCastException if a different BaseParcel type was stored under this
        // key.
        val args = (parcel
            ?: throw IllegalStateException(
                "Parcel ${SponsorDetailsArgs::class.java.name} not found in ${SponsorDetailsFragment::class.java.name}"
            )) as SponsorDetailsArgs
        // Posted rather than run directly, so it runs on a later pass of the main loop, after
        // onViewCreated has returned.
        view.post(IndexedRunnable(this@SponsorDetailsFragment, 4, args))
        val closeObserver = st.e_2<Unit>({ dismiss() }, qt.a_2.e)
        c5.f_2.x(binding.ivSponsorDetailClose)
            .o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
            .e(closeObserver)
        a8.a_2.H(compositeDisposable, closeObserver)
        val sponsorNameObserver = st.e_2<Unit>({
            // With no link, tapping the sponsor name does nothing.
            if (args.link != null)
                DialogUtils.showDialog(requireContext(), childFragmentManager, args.link)
        }, qt.a_2.e)
        c5.f_2.x(binding.ilSponsorDetail.tvSponsorName)
            .o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
            .e(sponsorNameObserver)
        compositeDisposable.d(sponsorNameObserver)
    }
}
