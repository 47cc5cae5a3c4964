/*
 * Holds the note's root layout and its text view, returning the root through ViewBinding's
 * getRoot.
 */
package note

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.textview.MaterialTextView

/** The views of the details' note. */
class NoteBinding(private val root: ConstraintLayout, val tvNote: MaterialTextView) : ViewBinding {
    override fun getRoot(): View = root
}
