/*
 * Draws the 24dp transcript edit toggle icon for the record detail screen: a close icon while
 * editing and an edit icon otherwise. The editing flag is read from the VmField through
 * readIsEditing on each composition, so the icon changes when that value changes.
 * transcriptEditingEnabled only changes opacity here. The class has no click handling of its own.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

internal class RecordDetailEditIcon(
    private val transcriptEditingEnabled: Boolean,
    private val isEditing: VmField<Boolean>,
) {
    @Composable
    fun Content() {

        // This branch decides which drawable is shown; both branches use the same size and alpha
        // rules.
        if (
            readIsEditing(isEditing)
        ) {
            // Editing branch: shows the close1 drawable.
            Image(
                painter = painterResource(
                    id = R.drawable.close1
                ),
                contentDescription =
                    "EditButton",
                contentScale =
                    ContentScale.FillBounds,
                modifier =
                    Modifier
                        .size(24.dp)
                        .alpha(
                            if (!transcriptEditingEnabled) {
                                0.5f
                            } else {
                                1f
                            }
                        )
            )
        } else {
            // Non-editing branch: shows the edit_button drawable with the same dimming rule.
            Image(
                painter = painterResource(
                    id = R.drawable.edit_button
                ),
                contentDescription =
                    "CloseButton",
                contentScale =
                    ContentScale.FillBounds,
                modifier =
                    Modifier
                        .size(24.dp)
                        .alpha(
                            if (!transcriptEditingEnabled) {
                                0.5f
                            } else {
                                1f
                            }
                        )
            )
        }
    }
}
