/*
 * Shows the banner for an already scheduled meeting as a white rounded card on a dark band. The
 * card holds a localized heading, the date and time, an optional address and, only for editable
 * meetings, a delete button. Every value comes straight from the passed TopBarState, and the one
 * action goes back through onDeleteClicked.
 */
package app.scheduling.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.shoptalk.eu.mobile.R
import common.LocalAttributeColor
import common.LocalLocalizer
import scheduling.SchedulingStrings
import scheduling.SchedulingViewModel.TopBarState

@Composable
fun MeetingCard(topBarState: TopBarState, onDeleteClicked: () -> Unit) {
    // Padding comes after the background, so the dark band shows around the card on the left,
    // right and bottom, while the top edge has no gap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalAttributeColor.current(R.attr.primaryDarkBg))
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10))
                .background(Color.White)
        ) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // As the Row's only weighted child, the text column takes all the width left once
                // the delete box is measured, so long text wraps instead of pushing the button
                // out.
                Column(
                    modifier = Modifier
                        .weight(0.88f)
                        .padding(start = 14.dp, top = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = LocalLocalizer.current.localize(SchedulingStrings.YOU_HAVE_SCHEDULED_MEETING),
                        fontSize = 13.sp,
                        fontFamily = FontFamily(Font(R.font.medium)),
                        color = colorResource(R.color.grey_107),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Date and time are joined with a comma and a space, so a dateString D and
                        // a timeString T show as "D, T".
                        IconLabel(
                            icon = R.drawable.ic_alarm,
                            text = "${topBarState.dateString}, ${topBarState.timeString}"
                        )
                    }
                    val address = topBarState.addressString
                    // A null or empty address skips the line entirely, so no location icon is left
                    // standing without text.
                    if (!address.isNullOrEmpty()) {
                        IconLabel(
                            icon = R.drawable.ic_location,
                            text = address,
                        )
                    }
                }
                // When the meeting is not editable, the delete box is not composed, and the
                // weighted column then spans the full card width.
                if (topBarState.isEditable) {
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                            .clickable { onDeleteClicked() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_delete_2),
                            contentDescription = null,
                            modifier = Modifier
                                .size(22.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
