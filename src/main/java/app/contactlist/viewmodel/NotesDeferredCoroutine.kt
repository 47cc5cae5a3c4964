/*
 * Runs the contact-note fetch on the IO dispatcher and suspends the caller until the notes come
 * back.
 */
package app.contactlist.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NotesDeferredCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>
) = withContext(Dispatchers.IO) {
    NotesFetchCoroutine(viewModel)
}
