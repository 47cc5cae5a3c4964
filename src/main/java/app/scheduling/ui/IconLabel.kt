/*
 * Draws a small drawable and a line of text side by side, both in the blue_950 color, with a 6 dp
 * gap between them and the two centered vertically; MeetingCard uses it for its time and address
 * lines.
 */
package app.scheduling.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.shoptalk.eu.mobile.R

@Composable
fun IconLabel(@DrawableRes icon: Int, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint recolors whatever the drawable holds, so any icon matches the text. The null
        // content description leaves the icon out of accessibility, so the text alone carries the
        // meaning.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            colorFilter = ColorFilter.tint(colorResource(R.color.blue_950)),
            modifier = Modifier
                .width(16.dp)
                .height(16.dp),
        )
        Text(
            text = text,
            fontSize = 12.sp,
            fontFamily = FontFamily(Font(R.font.medium)),
            color = colorResource(R.color.blue_950),
        )
    }
}
