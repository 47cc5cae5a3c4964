/*
 * Asks the view model's contact repository for the current share's notes, limited to contact
 * entities.
 */
package app.contactlist.viewmodel

import note.EntityType

internal suspend fun NotesFetchCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>
) = viewModel.contactRepository().getNotes(viewModel.shareId(), setOf(EntityType.CONTACT))
