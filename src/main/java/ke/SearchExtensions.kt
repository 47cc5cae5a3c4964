package ke

import android.widget.EditText

fun EditText.resetSearch() = text.clear()
