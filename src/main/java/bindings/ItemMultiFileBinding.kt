package bindings

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

/** View binding of item_multi_file_type. */
class ItemMultiFileBinding(
    val root: ConstraintLayout,
    val clFile: ConstraintLayout,
    val cvFile: MaterialCardView,
    val ivClose: ImageView,
    val ivFile: AppCompatImageView,
    val tvFileName: MaterialTextView,
)
