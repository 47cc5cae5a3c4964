/*
 * Resolves a colour resource id to a colour int through ContextCompat.getColor for the given
 * context.
 */
package compat

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorCompat {
    object ColorResolver {
        fun resolve(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)
    }
}
