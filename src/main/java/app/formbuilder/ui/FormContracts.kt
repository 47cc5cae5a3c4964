package app.formbuilder.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.datastore.AppDataStore
import app.network.ApiClient
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a field view needs of the form it is part of. */
interface FormElementContract {
    val uiCopiesProvider: UiCopiesProvider
    fun disposables(): CompositeDisposable
    fun onElementChanged(element: BaseFormElement<*>)
}

/** Shows a loaded form's rows. */
interface FormRenderer {
    fun render(rows: List<BaseFormElement<*>>, title: String?, description: String?)
}

/** A screen part that shows a form's states (see [FormStateObserver]). */
interface FormFragment {
    fun formRenderer(): FormRenderer
    fun formBinding(): FormBinding
    fun copiesOwner(): UiCopiesOwner
    fun showMessage(host: Fragment, state: FormViewModel.FormState.Message)
}

/** The form's own layout (view_form): loader, rows, button bar and the error state container. */
class FormBinding(val root: View) {
    val pLoadingView: View = root.findViewById(R.id.pLoadingView)
    val nsFormContainer: View = root.findViewById(R.id.nsFormContainer)
    val llBtnContainer: View = root.findViewById(R.id.llBtnContainer)
    val llDynamicFormStateContainer: ViewGroup = root.findViewById(R.id.llDynamicFormStateContainer)
    val llFormElements: ViewGroup = root.findViewById(R.id.llFormElements)
    val tvFormTitle: TextView = root.findViewById(R.id.tvFormTitle)
    val tvFormDescription: TextView = root.findViewById(R.id.tvFormDescription)
    val btnSubmit: Button = root.findViewById(R.id.btnSubmit)
}

/** Where a form is loaded from and submitted to. */
data class FormRequest(val path: String)

/** What the form takes from the signed-in registration. */
data class RegistrationData(val currencyCode: String?)

/** The server's answer to a submission. */
data class SubmitResult(val message: String)

/** The form data of the signed-in registration on the server. */
class FormUiDataProvider(private val api: ApiClient, appDataStore: AppDataStore) {
    val registrationData: StateFlow<RegistrationData?> =
        MutableStateFlow(appDataStore.regData()?.let { RegistrationData(it.currency) })

    suspend fun form(request: FormRequest): FormDefinition = api.get(request.path)

    suspend fun submit(request: FormRequest, answers: Map<String, Any?>): SubmitResult =
        api.send("POST", request.path, mapOf("answers" to answers))
}
