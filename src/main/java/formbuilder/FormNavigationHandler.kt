package formbuilder

/** A form screen's answers to its form navigation: going back, and checking before a submit. */
interface FormNavigationHandler {
    fun onNavigateBack()
    fun validateForm(): Boolean
}
