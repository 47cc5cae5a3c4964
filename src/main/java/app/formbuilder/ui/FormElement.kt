package app.formbuilder.ui

import android.os.Parcelable
import android.util.Patterns
import app.copies.UiCopyKey
import com.squareup.moshi.JsonClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import formbuilder.MultiImageFormElement
import imageupload.Resolution

/** The kinds of form elements, each with the element made from its definition. */
enum class ElementType(val create: (ElementDefinition) -> BaseFormElement<*>) {
    TEXT(::TextFormElement),
    MULTILINE_TEXT(::TextFormElement),
    EMAIL(::EmailFormElement),
    URL(::TextFormElement),
    NUMBER(::NumberFormElement),
    MONEY(::MoneyFormElement),
    PHONE(::PhoneNumberElement),
    LABEL(::StaticElement),
    SECTION(::StaticElement),
    CHECKBOX(::CheckboxElement),
    DATE(::DateElement),
    DATE_TIME(::DateTimeElement),
    SINGLE_SELECT(::SingleSelectFormElement),
    MULTI_SELECT(::MultiSelectElement),
    TAGS(::FormElementData),
    EMAIL_LIST(::FormElementData),
    IMAGE(::ImageFormElement),
    MULTI_IMAGE(::MultiImageFormElement),
    FILE(::FileFormElement),
}

/** A form as the server defines it; each element's value is the answer stored so far. */
@JsonClass(generateAdapter = true)
data class FormDefinition(val title: String?, val description: String?, val elements: List<ElementDefinition>)

/**
 * One element of a form definition. Its accessors are the attributes every element view reads
 * (through attributes()).
 */
@JsonClass(generateAdapter = true)
data class ElementDefinition(
    val id: String,
    val type: ElementType,
    val label: String? = null,
    val subLabel: String? = null,
    val info: String? = null,
    val icon: String? = null,
    val hint: String? = null,
    val required: Boolean = false,
    val editable: Boolean = true,
    val visible: Boolean = true,
    val maxLength: Int = 0,
    val showCounter: Boolean = false,
    val formatted: Boolean = false,
    val locale: String = "en-US",
    val min: String? = null,
    val max: String? = null,
    val defaultValue: String? = null,
    val value: Any? = null,
    val options: List<Option> = emptyList(),
    /** The most options or chips that may be chosen. */
    val maxCount: Int? = null,
    val selectAll: Boolean = false,
    val allowSpaces: Boolean = false,
    /** Images: the asked size in pixels, the ratio and the largest file in KB. */
    val width: Int = 0,
    val height: Int = 0,
    val ratio: Resolution = Resolution(1, 1),
    val maxSizeKb: Long = 0,
) {
    /** The element takes the attendee's input; false shows it read-only. */
    val isRequired get() = editable
}

/** What a field view reads of the element bound to it. */
interface FormElement {
    fun attributes(): ElementDefinition
}

/**
 * An element of a loaded form with an answer of type [T]: the view it is shown in, its answer and
 * its validation. Subclasses add their value accessors and rules.
 */
abstract class BaseFormElement<T>(private val definition: ElementDefinition) : FormElement {
    var view: FormElementView<*>? = null
    var error: String? = null
        private set

    override fun attributes() = definition

    /** What is submitted; null when unanswered. */
    abstract fun answer(): T?

    /** Checks the answer, shows the result on the view and tells whether it is valid. */
    fun validate(allowEmpty: Boolean = false): Boolean {
        val view = view ?: return true
        error = if (definition.visible) problem(view, allowEmpty) else null
        view.onValueSet(error)
        return error == null
    }

    protected open fun problem(view: FormElementView<*>, allowEmpty: Boolean): String? =
        if (!allowEmpty && definition.required && definition.editable && answer() == null) view.uiCopiesProvider.getCopy(UiCopyKey.REQUIRED) else null
}

/** Labels and section separators: no answer. */
class StaticElement(definition: ElementDefinition) : BaseFormElement<Unit>(definition) {
    override fun answer(): Unit? = null
}

class TextValue(var value: String?, val hint: String?, val showCounter: Boolean, val maxLength: Int)

open class TextFormElement(definition: ElementDefinition) : BaseFormElement<String>(definition) {
    private val text = TextValue(definition.value as String?, definition.hint, definition.showCounter, definition.maxLength)
    fun textValue() = text
    override fun answer() = text.value?.takeIf { it.isNotBlank() }
}

class EmailFormElement(definition: ElementDefinition) : TextFormElement(definition) {
    override fun problem(view: FormElementView<*>, allowEmpty: Boolean) = super.problem(view, allowEmpty)
        ?: answer()?.takeUnless { Patterns.EMAIL_ADDRESS.matcher(it).matches() }?.let { view.uiCopiesProvider.getCopy(UiCopyKey.INVALID_EMAIL) }
}

class NumberValue(var value: Long?, val formatted: Boolean)

class NumberFormElement(definition: ElementDefinition) : BaseFormElement<Long>(definition) {
    private val number = NumberValue((definition.value as Number?)?.toLong(), definition.formatted)
    fun getNumberAnswer() = number
    override fun answer() = number.value
}

class MoneyValue(var value: Double?) {
    var errorMessage: String? = null
    var isValid = true
}

class MoneyFormElement(definition: ElementDefinition) : BaseFormElement<Double>(definition) {
    private val money = MoneyValue((definition.value as Number?)?.toDouble())
    var hasFormFocus = false
    fun moneyValue() = money
    override fun answer() = money.value

    /** Validates on the view's scope and keeps the outcome in the value. */
    fun validate(allowEmpty: Boolean, coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            money.isValid = validate(allowEmpty)
            money.errorMessage = error
        }
    }
}

/** How a phone element checks a number: through the view's phone-number helper. */
fun interface PhoneNumberCheck {
    fun isValid(number: String): Boolean
}

class PhoneNumberElement(definition: ElementDefinition) : BaseFormElement<String>(definition) {
    private val phone = TextValue(definition.value as String?, definition.hint, false, 0)
    private var check: PhoneNumberCheck? = null
    fun phoneValue() = phone
    fun setCallback(callback: PhoneNumberCheck) {
        check = callback
    }

    override fun answer() = phone.value?.takeIf { it.isNotBlank() }

    override fun problem(view: FormElementView<*>, allowEmpty: Boolean) = super.problem(view, allowEmpty)
        ?: answer()?.takeIf { check?.isValid(it) == false }?.let { view.uiCopiesProvider.getCopy(FormCopyKey.INVALID_PHONE_NUMBER) }
}

/** A date ("yyyy-MM-dd") or date and time ("yyyy-MM-dd HH:mm:ss"), limited to min..max. */
class DateValue(var value: String?, val defaultValue: String?, val min: String?, val max: String?)

open class DateElement(definition: ElementDefinition) : BaseFormElement<String>(definition) {
    private val date = DateValue(definition.value as String?, definition.defaultValue, definition.min, definition.max)
    fun dateValue() = date
    override fun answer() = date.value
}

class DateTimeElement(definition: ElementDefinition) : DateElement(definition)

class CheckboxElement(definition: ElementDefinition) : BaseFormElement<Boolean>(definition) {
    var checked = definition.value == true
    override fun answer() = checked.takeIf { it }
}

/** A choice of a select element; options with a group are listed under the group's label. */
@Parcelize
data class Option(val id: String, val label: String, val prefix: String? = null, val group: String? = null) : Parcelable

enum class SelectionType { RADIO, CHECKBOX }

/** A row of the options sheet: a group label (view type 1) or an option (view type 2). */
sealed class OptionItem(val isSelectable: Boolean, private val viewType: Int) {
    fun viewType() = viewType
    data class Label(val text: CharSequence) : OptionItem(false, 1)
    data class Option(val option: app.formbuilder.ui.Option, val selected: Boolean, val selectionType: SelectionType?) : OptionItem(true, 2)
}

class SelectionData(val options: List<Option>, var selectedOptions: List<Option>, val placeholder: String?) {
    val selectedOption get() = selectedOptions.firstOrNull()
}

open class MultiSelectElement(definition: ElementDefinition) : BaseFormElement<Any>(definition) {
    private val data = SelectionData(definition.options, definition.options.filter {
        it.id == definition.value || (definition.value as? List<*>)?.contains(it.id) == true
    }, definition.hint)
    open val selectionType = SelectionType.CHECKBOX
    fun selectionData() = data
    override fun answer(): Any? = data.selectedOptions.map { it.id }.takeIf { it.isNotEmpty() }
}

class SingleSelectFormElement(definition: ElementDefinition) : MultiSelectElement(definition) {
    override val selectionType = SelectionType.RADIO
    override fun answer(): Any? = selectionData().selectedOption?.id
}

class ChipsState(var selectedItems: List<String>, val maxCount: Int?, val placeholder: String?)

class FormElementData(definition: ElementDefinition) : BaseFormElement<List<String>>(definition) {
    private val chips = ChipsState((definition.value as? List<*>)?.map { it.toString() }.orEmpty(), definition.maxCount, definition.hint)
    fun getChipsState() = chips
    override fun answer() = chips.selectedItems.takeIf { it.isNotEmpty() }
}

/** Copies of the form engine that UiCopyKey lacks. */
enum class FormCopyKey { INVALID_PHONE_NUMBER, SELECTION_MAX_REACHED, CHIP_ALREADY_ADDED }
