package extensions

import android.text.InputFilter
import android.text.Spanned

/** Lets only characters that an e-mail address may hold into a field (no spaces, no commas...). */
class EmailFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() || it in ALLOWED }
        return if (kept.length == end - start) null else kept
    }

    private companion object {
        const val ALLOWED = "@.!#$%&'*+-/=?^_`{|}~"
    }
}
