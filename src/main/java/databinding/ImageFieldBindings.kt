package databinding

import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

/** View binding of item_multi_image. */
class ItemMultiImageBinding(
    val root: ConstraintLayout,
    val cvImage: CardView,
    val ivBrokenImageError: ImageView,
    val ivClose: ImageView,
    val ivImage: ImageView,
)

/** View binding of item_multi_file_add_pdf. */
class ItemMultiFileAddPdfBinding(
    val root: ConstraintLayout,
    val clFile: ConstraintLayout,
    val cvFile: ConstraintLayout,
    val ivClose: ImageView,
    val ivImage: ImageView,
)
