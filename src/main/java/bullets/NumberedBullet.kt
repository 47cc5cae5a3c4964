/*
 * Draws a numbered paragraph: every line is indented by the sum of the two margins, and the label
 * is drawn at the margin's start on the span's first line only.
 */
package bullets

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/** A paragraph led by [label] ("1."), indented by the two margins. */
class NumberedBullet(private val margins: Margins, val label: String) : LeadingMarginSpan {
    class Margins(val top: Int, val bottom: Int)

    /**
     * Gives the same indent for every line, so wrapped lines align with the first; for example,
     * top 8 and bottom 16 give a 24 pixel margin.
     */
    override fun getLeadingMargin(first: Boolean) = margins.top + margins.bottom

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?,
    ) {
        // The margin is drawn once per line of the span, so comparing the span start with the line
        // start keeps the label on the first line.
        if ((text as Spanned).getSpanStart(this) == start) canvas.drawText(label, x.toFloat(), baseline.toFloat(), paint)
    }
}
