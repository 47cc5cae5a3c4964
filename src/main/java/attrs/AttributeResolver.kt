package attrs

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object AttributeResolver {
    /** The theme's boolean for [attr], or [default] when the theme does not set it as a boolean. */
    @JvmStatic
    fun resolveBoolean(context: Context, @AttrRes attr: Int, default: Boolean): Boolean {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else default
    }
}
