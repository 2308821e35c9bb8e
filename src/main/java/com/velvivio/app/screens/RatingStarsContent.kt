/*
 * Draws a five-star rating picker above a multi-line review field, and both write straight into
 * state objects that the caller owns and reads back. The component keeps no state of its own: each
 * tap or keystroke updates the shared state, and Compose redraws from it.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcText

class RatingStarsContent(
    private val rating: MutableState<Int>,
    private val reviewText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Five tappable stars; tapping star i sets the rating to i
                        for (i in 1..5) {
                            // Stars up to the current rating are filled and accent-coloured, and
                            // the rest are hollow and greyed; with rating 3, stars 1 to 3 fill.
                            // Rating 0 shows every star hollow, and tapping the already selected
                            // star leaves it set, since a tap never clears the rating.
                            Text(
                                text = if (i <= rating.value) "\u2605" else "\u2606",
                                modifier = Modifier
                                    .clickable { rating.value = i }
                                    .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
                                color = if (i <= rating.value) NcColors.accentInk else NcColors.textDisabled,
                                fontSize = NcText.xxxl
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Every edit replaces the whole review text, and the field allows line breaks.
                    NcField(
                        label = "评价",
                        value = reviewText.value,
                        onValueChange = { reviewText.value = it },
                        placeholder = "说说这次运输体验",
                        singleLine = false
                    )
                }
    }
}
