/*
 * Hosts the reimbursement flow inside a nested fragment stack and mirrors the view model's state
 * onto a progress indicator, the stack container and an error area. The ScheduleParcel read from
 * the arguments feeds `viewModel.load`. Three view-lifecycle collectors handle the outcome. The
 * state collector picks and installs the stack's root fragment or shows an error with retry. The
 * title collector sets the toolbar text, and the animateBack collector chooses the animation set
 * and then pops the stack.
 */
package reimbursement

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ErrorView
import com.norrovan.reimbursement.databinding.FragmentReimbursementHostBinding
import com.shoptalk.eu.mobile.R
import app.screen.ScreenController
import app.extensions.hide
import app.extensions.hideKeyboard
import app.extensions.show
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import model.ScheduleParcel
import navigation.FragmentStackController
import navigation.TransactionOptions
import overview.ReimbursementListFragment
import app.args.ScreenArgs
import reimbursement.ReimbursementHostContract.State
import schedule.ScheduleFragment
import schedule.ScheduleListParcel
import strings.CommonCopy
import texts.ReimbursementCopy
import app.ui.BaseFragment
import app.viewbinding.viewBinding

class ReimbursementHostFragment : BaseFragment(R.layout.fragment_reimbursement_host), FragmentStackController.RootProvider {

  companion object {}

  private lateinit var fragNavController: FragmentStackController
  /**
   * Used for normal navigation. The first slot slides the entering fragment in from the right, the
   * fourth slides it back out on pop, and the other slots do not animate.
   */
  private val forwardAnimations = TransactionOptions(
    TransactionOptions.Builder().apply {
      sharedElements = ArrayList()
      customAnimations(
        R.anim.slide_in_from_right,
        R.anim.no_anim,
        R.anim.no_anim,
        R.anim.slide_out_to_right
      )
    }
  )
  /**
   * Chosen when animateBack emits false. Only the second slot animates, sliding the outgoing
   * fragment out to the right.
   */
  private val backAnimations = TransactionOptions(
    TransactionOptions.Builder().apply {
      sharedElements = ArrayList()
      customAnimations(
        R.anim.no_anim,
        R.anim.slide_out_to_right,
        R.anim.no_anim,
        R.anim.no_anim
      )
    }
  )

  private val viewModel: ReimbursementHostViewModel by viewModelLazy(ReimbursementHostViewModel::class.java)
  private val binding by viewBinding(FragmentReimbursementHostBinding::bind)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Must be assigned before the collectors below run, since the Success and animateBack handlers
    // use it and touching the lateinit field earlier would throw.
    fragNavController = FragmentStackController(childFragmentManager, R.id.flReimbursementContainer)
    // throttleFirst lets only the first click through in each 500 ms window, so a double tap
    // triggers a single back press.
    disposables += binding.ivBack.clicks()
      .throttleFirst(500, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe {
        activity?.onBackPressedDispatcher?.onBackPressed()
      }

    viewLifecycleOwner.lifecycleScope.launch {
      // Collection starts each time the view reaches STARTED and is cancelled when it drops below,
      // so no view work runs while the view is stopped.
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.state.collect { state ->
          when (state) {
            State.Loading -> {
              binding.pReimbursementHostMeetings.show()
              binding.flReimbursementContainer.hide()
              // Clearing the state container removes an ErrorView left over from an earlier
              // failure, so repeated errors or retries never stack views.
              binding.rlReimbursementHostStateContainer.removeAllViews()
            }
            is State.Success -> {
              binding.pReimbursementHostMeetings.hide()
              binding.flReimbursementContainer.show()
              binding.rlReimbursementHostStateContainer.removeAllViews()
              val initialFragment: Fragment
              // A Future.Parcel result opens ScheduleFragment with its schedules, stored under the
              // ScheduleListParcel class name. Any other future opens the reimbursement list for
              // the host parcel's cId.
              when (val future = state.future) {
                is Future.Parcel -> {
                  initialFragment = ScheduleFragment()
                    .apply {
                      arguments = Bundle().apply {
                        putParcelable(ScheduleListParcel::class.java.name, future.schedules)
                      }
                    }
                }
                else -> {
                  initialFragment = ReimbursementListFragment.newInstance(requireParcel().cId)
                }
              }
              // The provider, hide strategy and default options are set before `initialize(null)`.
              // Passing null means no saved stack state, so the stack is built from this provider.
              fragNavController.rootFragmentProvider = { initialFragment }
              fragNavController.hideStrategy = FragmentStackController.DETACH
              fragNavController.defaultTransactionOptions = forwardAnimations
              fragNavController.initialize(null)
            }
            is State.Error -> {
              binding.pReimbursementHostMeetings.hide()
              binding.flReimbursementContainer.hide()
              binding.toolbar.show()
              binding.tvScreenTitle.text = uiCopiesProvider.getCopy(ReimbursementCopy.MY_REIMBURSEMENT_TITLE)
              binding.rlReimbursementHostStateContainer.removeAllViews()
              val errorView = ErrorView(requireContext())
              // Retry reloads with the same host parcel, and the outcome arrives again through
              // this same state collector.
              errorView.showError(state.text, uiCopiesProvider.getCopy(CommonCopy.RETRY), { viewModel.load(requireParcel()) })
              binding.rlReimbursementHostStateContainer.addView(errorView)
            }
          }
        }
      }
    }
    viewLifecycleOwner.lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.title.collect {
          binding.tvScreenTitle.text = uiCopiesProvider.getCopy(it)
        }
      }
    }
    viewLifecycleOwner.lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.animateBack.collect {
          // true keeps the forward set and false switches to the back set. The choice stays the
          // default until the next emission or Success resets it to forward.
          fragNavController.defaultTransactionOptions = if (it) forwardAnimations else backAnimations
          fragNavController.popFragment()
        }
      }
    }
    // Runs after the three collectors are launched, so they are in place to receive the results of
    // the load.
    viewModel.load(requireParcel())
  }

  override fun onReset() = Unit

  override fun onDestroyView() {
    super.onDestroyView()
    activity?.hideKeyboard()
  }

  override fun getRootFragment(): Fragment {
    // Always builds the reimbursement list from cId, whichever root the Success branch installed.
    return ReimbursementListFragment.newInstance(requireParcel().cId)
  }

  override val controller: ScreenController? get() = null

  // Reads the host parcel from the arguments, failing if it was not passed in
  private fun requireParcel(): ScheduleParcel {
    val name = ScheduleParcel::class.java.name
    val bundle = arguments
    val parcel: ScreenArgs? = if (bundle != null && bundle.containsKey(name)) {
      requireArguments().getParcelable<ScreenArgs>(name)
    } else {
      null
    }
    if (parcel == null) {
      throw IllegalStateException(
        "Parcel ${ScheduleParcel::class.java.name} not found in ${ReimbursementHostFragment::class.java.name}"
      )
    }
    // This throws ClassCastException if the key holds a different ScreenArgs subtype.
    return parcel as ScheduleParcel
  }
}
