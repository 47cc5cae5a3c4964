package app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.inject.Injector
import com.shoptalk.eu.mobile.R
import config.FragmentConfig
import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A screen shown as a bottom sheet, with its dependencies taken from the app's graph when it attaches. */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment(), UiCopiesOwner {
    override lateinit var uiCopiesProvider: UiCopiesProvider

    val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        Injector.inject(this, context)
        super.onAttach(context)
    }

    fun <T : ViewModel> viewModelLazy(clazz: Class<T>) =
        lazy { ViewModelProvider(this, Injector.graph(requireContext()).viewModelFactory)[clazz] }

    open fun fragmentConfig(): FragmentConfig? = null

    /** The sheet resizes above the keyboard. */
    fun configureDialog() = setStyle(STYLE_NORMAL, R.style.FormSheetTheme)
}
