/*
 * Turns each string collected from a flow into a Snackbar that stays for 3000 ms and is styled as
 * a centred, wrapped toast. The text view gets at most five lines, white text, a medium font and
 * 20-pixel side padding. The snackbar's own layout params are then adjusted according to which
 * parent layout type they belong to, and each branch narrows it to its content width. Finally it
 * gets a background drawable and is lifted 40 dp before it is shown.
 */
package formselect

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.shoptalk.eu.mobile.R
import app.dimens.DimensionUtil
import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageHandler(private val view: View) : FlowCollector<String> {
    /**
     * Does not suspend: show returns at once, so the collector takes the next message straight
     * away.
     */
    override suspend fun emit(value: String) {
        val snackbar = Snackbar.make(view, value, 3000)
        val snackbarView = snackbar.view

        (snackbarView.findViewById<View>(R.id.snackbar_text) as TextView)
            .apply {
                gravity = Gravity.CENTER_HORIZONTAL
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                maxLines = 5
                // Wrap-content width lets the gravity settings centre short text instead of
                // stretching it.
                layoutParams =
                    layoutParams.apply {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                // The horizontal padding is in raw pixels, not dp, so its size on screen depends
                // on density.
                setPadding(20, paddingTop, 20, paddingBottom)
                setTextColor(Color.WHITE)
                typeface = ResourcesCompat.getFont(view.context, R.font.medium)
            }

        // Only the branch matching the parent's params type applies. Each one forces wrap-content
        // width and centres the snackbar, and params are reassigned so the change takes effect.
        if (snackbarView.layoutParams is FrameLayout.LayoutParams) {
            (snackbarView.layoutParams as FrameLayout.LayoutParams).apply {
                width = FrameLayout.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }.also {
                snackbarView.layoutParams = it
            }
        }

        if (snackbarView.layoutParams is ConstraintLayout.LayoutParams) {
            (snackbarView.layoutParams as ConstraintLayout.LayoutParams).apply {
                width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                // Keeps the wrap-content width from growing past the parent's start and end
                // constraints on long text.
                constrainedWidth = true
            }.also {
                snackbarView.layoutParams = it
            }
        }

        if (snackbarView.layoutParams is LinearLayout.LayoutParams) {
            (snackbarView.layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }.also {
                snackbarView.layoutParams = it
            }
        }

        if (snackbarView.layoutParams is RelativeLayout.LayoutParams) {
            (snackbarView.layoutParams as RelativeLayout.LayoutParams).apply {
                // Width is the only change here, so no centring is applied in this case.
                width = RelativeLayout.LayoutParams.WRAP_CONTENT
            }.also {
                snackbarView.layoutParams = it
            }
        }

        with(snackbarView) {
            background = AppCompatResources.getDrawable(view.context, R.drawable.snackbar_success_toaster_bg)
            // A negative translation raises the snackbar 40 dp above its normal place.
            translationY = -DimensionUtil.dpToPx(40.0f)
        }
        snackbar.show()
    }
}
