/*
 * Collects form states and switches the fragment's screen between loading, form and error views to
 * match each one. The Loaded, Loading and Error branches each set the visibility of the loading
 * view, the form container, the button row and the state container, so only the latest state
 * shows. Message states are handed to the fragment without touching visibility.
 */
package app.formbuilder.ui

import android.view.View
import android.widget.TextView
import app.formbuilder.ui.FormViewModel.FormState
import com.norrovan.base.ErrorView
import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.show

class FormStateObserver<T>(
    private val host: androidx.fragment.app.Fragment, private val fragment: FormFragment,
) : kotlinx.coroutines.flow.FlowCollector<FormState> {

    override suspend fun emit(state: FormState) {

        when (state) {

            is FormState.Loaded -> {      //Loading of data is done
                // The form is rendered with the loaded data, title and description before its
                // containers are shown.
                fragment.formRenderer().render(state.recyclerViewFormDataState, state.title, state.description)
                fragment.formBinding().pLoadingView.hide()
                fragment.formBinding().nsFormContainer.show()
                fragment.formBinding().llBtnContainer.show()
                fragment.formBinding().llDynamicFormStateContainer.hide()
            }
            /** While the form is loading only the loading view is shown */
            is FormState.Loading -> {
                fragment.formBinding().pLoadingView.show()
                fragment.formBinding().nsFormContainer.hide()
                fragment.formBinding().llBtnContainer.hide()
                fragment.formBinding().llDynamicFormStateContainer.hide()
            }
            /**
             * On an error an error view without retry button replaces
             * the content of the state container */
            is FormState.Error -> {
                fragment.formBinding().pLoadingView.hide()
                fragment.formBinding().nsFormContainer.hide()
                fragment.formBinding().llBtnContainer.hide()
                // Old content is removed first so repeated errors never stack several error views.
                fragment.formBinding().llDynamicFormStateContainer.removeAllViews()
                fragment.formBinding().llDynamicFormStateContainer.addView(ErrorView(host.requireContext()))
                // These lookups expect the ErrorView to contain tvErrorText2 and bErrorRetry; if
                // either is missing, findViewById returns null and the call fails.
                fragment.formBinding().llDynamicFormStateContainer
                    .findViewById<TextView>(R.id.tvErrorText2)
                    .setText(fragment.copiesOwner().uiCopiesProvider.getCopy(UiCopyKey.NO_RESULT_FOUND))
                fragment.formBinding().llDynamicFormStateContainer.findViewById<View>(R.id.bErrorRetry).hide()
                fragment.formBinding().llDynamicFormStateContainer.show()
            }
            is FormState.Message -> {
                // Visibility stays as it was; the fragment shows the message with the host
                // fragment.
                fragment.showMessage(host, state)
            }
        }
    }
}
