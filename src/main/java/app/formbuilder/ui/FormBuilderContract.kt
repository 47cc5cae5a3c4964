/*
 * Builds the form layout inside the container and hands loading and submitting to FormViewModel.
 * Its state is collected through a FormStateObserver that receives this presenter as its
 * FormFragment. render replaces the element list and builds, binds and adds one field view per
 * element. Edits reach onElementChanged, which sets the dirty flag. submit validates every
 * element, then emits a Submit event whose action sends the non-null answers keyed by element id.
 * A submitted message clears the dirty flag and leaves through goBackAction.
 */
package app.formbuilder.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.extensions.showMessageDialog
import app.form.chips.ChipGroupFormView
import app.form.views.CheckboxFieldView
import app.form.views.DateFieldView
import app.form.views.DateTimeFieldView
import app.form.views.EmailFormView
import app.form.views.LabelFormView
import app.form.views.MoneyFormView
import app.form.views.MultilineTextboxFormView
import app.form.views.NumberFieldView
import app.form.views.PhoneNumberFieldView
import app.form.views.SectionSeparatorView
import app.form.views.TextboxFormView
import app.form.views.UrlFieldView
import app.form.views.ImageFormView
import app.form.views.FileFormView
import multiimage.MultiImageFormView
import app.store.Store
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import formfield.SingleSelectFormView
import formselect.MultiSelectFormView
import formbuilder.FormNavigationEvent
import formbuilder.formNavigation
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * The form presenter: shows the form of a request in [container] (loader, one view per element,
 * the submit bar, the error state), keeps the answers, validates them and submits them. Leaving
 * goes through [goBackAction].
 */
class FormBuilderContract(
    private val owner: Fragment,
    private val disposableHolder: CompositeDisposable,
    container: ViewGroup,
    private val uiDataProvider: FormUiDataProvider,
    override val uiCopiesProvider: UiCopiesProvider,
    @Suppress("UNUSED_PARAMETER") store: Store,
    private val goBackAction: () -> Unit,
) : FormElementContract, FormFragment, FormRenderer, UiCopiesOwner {
    /**
     * Inflated without attaching; init adds it to the container.
     */
    private val binding = FormBinding(LayoutInflater.from(container.context).inflate(R.layout.view_form, container, false))
    private val viewModel = FormViewModel(uiDataProvider, owner.lifecycleScope)
    /**
     * Set by render; until the first render, firstErrorTag returns null and submit sends an empty
     * map.
     */
    private var elements: List<BaseFormElement<*>> = emptyList()
    /**
     * Set by any element change, cleared by reset and by a submitted message.
     */
    private var dirty = false

    val registrationData get() = uiDataProvider.registrationData

    init {
        container.addView(binding.root)
        binding.btnSubmit.text = uiCopiesProvider.getCopy(UiCopyKey.SUBMIT)
        // Only the first click in each 500 ms window submits: clicks at 0, 200 and 600 ms submit
        // at 0 and 600.
        disposableHolder.add(binding.btnSubmit.clicks().throttleFirst(500, TimeUnit.MILLISECONDS).subscribe { submit() })
        // viewLifecycleOwner is read here, so the fragment's view must exist when the presenter is
        // built; collection stops when that view is destroyed.
        owner.viewLifecycleOwner.lifecycleScope.launch { viewModel.state.collect(FormStateObserver<Unit>(owner, this@FormBuilderContract)) }
    }

    /** Loads the form that [data] names; the answers stored on the server come with it. */
    fun load(@Suppress("UNUSED_PARAMETER") saved: Any?, data: FormRequest, isRequestReady: Boolean) {
        // Loads only when the request isn't ready yet; saved is ignored.
        if (!isRequestReady) viewModel.load(data)
    }

    fun isDirty() = dirty

    fun reset() {
        dirty = false
    }

    /** The tag (element id) of the first field whose answer is wrong, or null. */
    fun firstErrorTag(): Any? = elements.firstOrNull { it.error != null }?.attributes()?.id

    override fun disposables() = disposableHolder

    override fun onElementChanged(element: BaseFormElement<*>) {
        dirty = true
        // Only an element already showing an error is revalidated as it changes, so its error
        // clears once fixed while a field without an error isn't checked while typing.
        if (element.error != null) element.validate()
    }

    override fun render(rows: List<BaseFormElement<*>>, title: String?, description: String?) {
        elements = rows
        binding.tvFormTitle.text = title
        binding.tvFormDescription.text = description
        // Removes the views of a previous render before adding the new rows.
        binding.llFormElements.removeAllViews()
        rows.forEach { element ->
            val view = viewFor(element)
            // Set before bind, because validate returns true without checking while an element has
            // no view.
            element.view = view
            view.bind(element, element, null, false)
            // Shows any error the element kept from an earlier validation.
            view.onValueSet(element.error)
            view.onPostBind()
            binding.llFormElements.addView(view)
        }
    }

    private fun viewFor(element: BaseFormElement<*>): FormElementView<FormElement> {
        val context = binding.root.context
        val fragments = owner.childFragmentManager
        val scope = owner.viewLifecycleOwner.lifecycleScope
        // The when covers every ElementType, so a new type needs its own branch here; TAGS and
        // EMAIL_LIST share the chip view.
        return when (element.attributes().type) {
            ElementType.TEXT -> TextboxFormView(context, fragments, scope, this)
            ElementType.MULTILINE_TEXT -> MultilineTextboxFormView(context, fragments, scope, this)
            ElementType.EMAIL -> EmailFormView(context, fragments, scope, this)
            ElementType.URL -> UrlFieldView(context, fragments, scope, this)
            ElementType.NUMBER -> NumberFieldView(context, fragments, scope, this)
            ElementType.MONEY -> MoneyFormView(context, fragments, scope, this)
            ElementType.PHONE -> PhoneNumberFieldView(context, fragments, scope, this)
            ElementType.LABEL -> LabelFormView(context, fragments, scope, this)
            ElementType.SECTION -> SectionSeparatorView(context, this)
            ElementType.CHECKBOX -> CheckboxFieldView(context, fragments, scope, this)
            ElementType.DATE -> DateFieldView(context, fragments, scope, this)
            ElementType.DATE_TIME -> DateTimeFieldView(context, fragments, scope, this)
            ElementType.SINGLE_SELECT -> SingleSelectFormView(context, fragments, scope, this)
            ElementType.MULTI_SELECT -> MultiSelectFormView(context, fragments, scope, this)
            ElementType.TAGS, ElementType.EMAIL_LIST -> ChipGroupFormView(context, fragments, scope, this)
            ElementType.IMAGE -> ImageFormView(context, fragments, scope, this)
            ElementType.MULTI_IMAGE -> MultiImageFormView(context, fragments, scope, this)
            ElementType.FILE -> FileFormView(context, fragments, scope, this)
        }
    }

    /** Checks every answer, then lets the screen's form navigation decide whether to send them. */
    private fun submit() {
        // Each element shows its own result; the Booleans aren't used here, and firstErrorTag lets
        // the navigation handler find the first wrong field.
        elements.forEach { it.validate() }
        formNavigation(owner.requireActivity()).emit(FormNavigationEvent.Submit {
            // Unanswered elements are dropped, and toMap keeps the last of any repeated id; an
            // unchecked checkbox answers null and is left out.
            viewModel.submit(elements.mapNotNull { element -> element.answer()?.let { element.attributes().id to it } }.toMap())
        })
    }

    override fun formRenderer(): FormRenderer = this
    override fun formBinding() = binding
    override fun copiesOwner(): UiCopiesOwner = this

    override fun showMessage(host: Fragment, state: FormViewModel.FormState.Message) {
        showMessageDialog(host.requireContext(), host.parentFragmentManager, state.text)
        // The dirty flag is cleared before goBackAction, so isDirty reads false while leaving.
        if (state.submitted) {
            dirty = false
            goBackAction()
        }
    }
}
