package app.dashboard

import android.view.View
import com.norrovan.dashboard.databinding.FragmentDashboardBinding

// Throws when one of the layout's required child views is missing
object DashboardBindingFactory : (View) -> FragmentDashboardBinding {
    /**
     * The object holds no state, so one instance serves every view.
     */
    override fun invoke(view: View): FragmentDashboardBinding = FragmentDashboardBinding.bind(view)
}
