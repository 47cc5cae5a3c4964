package navigation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** A transaction's animations (enter, exit, popEnter, popExit) and shared elements. */
class TransactionOptions(builder: Builder) {
    val sharedElements: List<Pair<View, String>> = builder.sharedElements
    val animations: IntArray = builder.animations

    class Builder {
        var sharedElements: ArrayList<Pair<View, String>> = ArrayList()
        internal var animations = IntArray(4)

        fun customAnimations(enter: Int, exit: Int, popEnter: Int, popExit: Int) {
            animations = intArrayOf(enter, exit, popEnter, popExit)
        }
    }
}

/**
 * A stack of screens in one container of a fragment manager (a host's child manager): the root from
 * [rootFragmentProvider], screens pushed on top and popped by back. Its host becomes the primary
 * navigation fragment, so the system back pops this stack before leaving the host.
 */
class FragmentStackController(private val fm: FragmentManager, private val containerId: Int) {
    /** What a host that owns a stack provides: its root screen, and what to do when it is reset. */
    interface RootProvider {
        fun getRootFragment(): Fragment
        fun onReset()
    }

    var rootFragmentProvider: (() -> Fragment)? = null
    /** [DETACH] takes the covered screen's view down (rebuilt on pop); otherwise it is hidden. */
    var hideStrategy: Int = HIDE
    var defaultTransactionOptions: TransactionOptions? = null

    /** Builds the stack from the root unless the container already holds one (a restored host). */
    fun initialize(savedState: Bundle?) {
        controllers[fm] = WeakReference(this)
        if (savedState != null || fm.findFragmentById(containerId) != null) return
        val root = rootFragmentProvider!!.invoke()
        fm.beginTransaction().add(containerId, root).commitNow()
        root.parentFragment?.let { host ->
            host.parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(host).commit()
            // A popped host stays the primary navigation fragment unless unset, and the next back would reach its gone stack.
            host.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    val manager = host.parentFragmentManager
                    if (manager.primaryNavigationFragment == host) manager.beginTransaction().setPrimaryNavigationFragment(null).commitAllowingStateLoss()
                }
            })
        }
    }

    fun pushFragment(fragment: Fragment) {
        val current = fm.findFragmentById(containerId)
        fm.beginTransaction().apply {
            defaultTransactionOptions?.let { options ->
                val (enter, exit, popEnter, popExit) = options.animations.toList()
                setCustomAnimations(enter, exit, popEnter, popExit)
                options.sharedElements.forEach { (view, name) -> addSharedElement(view, name) }
            }
            current?.let { if (hideStrategy == DETACH) detach(it) else hide(it) }
            add(containerId, fragment)
            addToBackStack(null)
        }.commit()
    }

    /** Pops the top screen; false at the root. */
    fun popFragment(): Boolean = fm.backStackEntryCount > 0 && run { fm.popBackStack(); true }

    companion object {
        const val HIDE = 0
        const val DETACH = 1
        private val controllers = WeakHashMap<FragmentManager, WeakReference<FragmentStackController>>()

        /** The stack that [fragment] is shown in. */
        fun of(fragment: Fragment): FragmentStackController = controllers.getValue(fragment.parentFragmentManager).get()!!
    }
}
