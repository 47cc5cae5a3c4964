package more

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Tints a row's loaded icon in the colour of its title. */
class ActionImageCallback(
    private val viewHolder: MoreRegActionAdapter.ActionViewHolder,
    private val action: MoreRegAction,
) : (Drawable) -> Unit {
    override fun invoke(drawable: Drawable) {
        viewHolder.binding.ivAction.setColorFilter(ContextCompat.getColor(viewHolder.itemView.context, action.titleColor))
    }
}
