package extensions

import android.widget.TextView
import app.copies.UiCopiesProvider

/** Shows the copy of [key]; a key without a copy is shown as it is. */
fun TextView.bindCopy(uiCopiesProvider: UiCopiesProvider, key: Any) {
    text = uiCopiesProvider.getCopy(key).ifEmpty { key.toString() }
}
