/*
 * Empties an EditText's current text in place, to reset a search field.
 */
package extensions

import android.widget.EditText

fun EditText.resetSearch() = text.clear()
