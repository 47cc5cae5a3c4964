/*
 * Draws one selectable option row from a VideoCellViewModel: a scaled radio button, a small
 * colored square taken from the data's tag, and the data's label, on a rounded background. The
 * view model drives every visual state. selectedBackground picks the radio state, the blue_980
 * background and the semibold font. loading removes the row's click, disables the radio and greys
 * the text. The cell never changes these flags; it only reports taps through onClick.
 */
package app.scheduling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.shoptalk.eu.mobile.R
import scheduling.VideoCellViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoCell(cellViewModel: VideoCellViewModel, onClick: () -> Unit) {
    val data = cellViewModel.data
    // The row only reacts to clicks while the cell is not loading
    val rowModifier = if (!cellViewModel.loading) Modifier.clickable { onClick() } else Modifier
    // Clip comes before the background, so the highlight is painted inside a shape whose corners
    // are 25 percent of the row's shorter side.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(25))
            .background(
                color = if (cellViewModel.selectedBackground) colorResource(R.color.blue_980) else Color.White,
            ),
    ) {
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Drop the minimum touch target so the scaled radio button stays compact
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentEnforcement provides false,
            ) {
                // A null onClick makes the radio a pure indicator, so taps on it fall through to
                // the row's single clickable. The graphicsLayer scale shrinks only what is drawn,
                // not the space the radio takes in the layout.
                RadioButton(
                    selected = cellViewModel.selectedBackground,
                    onClick = null,
                    modifier = Modifier.graphicsLayer(scaleX = 0.75f, scaleY = 0.75f),
                    enabled = !cellViewModel.loading,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = colorResource(R.color.video_blue),
                        unselectedColor = colorResource(R.color.video_blue),
                        disabledSelectedColor = colorResource(R.color.grey_92),
                        disabledUnselectedColor = colorResource(R.color.grey_92),
                    ),
                )
            }
            Spacer(Modifier.width(1.dp))
            // An 8 dp rounded square whose color comes from the colorRes of the data's tag value.
            Box(
                Modifier
                    .width(8.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(25))
                    .background(
                        color = colorResource(data.tag.value.colorRes),
                    ),
            )
            Spacer(Modifier.width(1.dp))
            // The offset moves the text 4 dp to the right only when drawing, without taking layout
            // space, so it eats into the trailing 12 dp spacer rather than widening the row.
            Text(
                modifier = Modifier.offset(x = 4.dp),
                text = data.label,
                fontSize = 13.sp,
                fontFamily = if (cellViewModel.selectedBackground) {
                    FontFamily(Font(R.font.semibold))
                } else {
                    FontFamily(Font(R.font.regular))
                },
                color = if (cellViewModel.loading) {
                    colorResource(R.color.grey_92)
                } else {
                    colorResource(R.color.video_blue)
                },
            )
            Spacer(Modifier.width(12.dp))
        }
    }
}
