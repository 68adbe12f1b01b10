/*
 * Composes the action icons for the record detail top row: a search button and a share button.
 * Search appears only when the transcript segments are non-empty and navigates to the search route
 * for recordId. Share opens the share layout by writing true into the shared showShareLayout
 * state. Share is disabled while editing or when controlsEnabled is false. Each click lambda is
 * remembered and checks its own enabled condition again before acting. A disabled button is drawn
 * at half opacity.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.recordDetailSearchRoute
import com.example.dymestyandroid.ui.theme.textPrimary

/**
 * Holds the flags and shared state that gate the row's actions; showShareLayout is owned by the
 * caller.
 */
internal class RecordDetailRowContent(
    private val searchEnabled: Boolean,
    private val navController: NavHostController,
    private val recordId: Long,
    private val controlsEnabled: Boolean,
    private val isEditing: VmField<Boolean>,
    private val transcribeSegments: VmField<List<Segment>>,
    private val showShareLayout: MutableState<Boolean>,
) {
    /**
     * The RowScope parameter is not used inside this method.
     */
    @Composable
    fun Content(
        it: RowScope
    ) {

        // Search is only offered once there are transcript segments
        if (readSegments(transcribeSegments).isNotEmpty()) {
            // The lambda is rebuilt only when searchEnabled, navController or recordId change;
            // otherwise the same instance is reused across recompositions.
            val onSearch = remember(
                searchEnabled,
                navController,
                recordId
            ) {
                {
                    // The click guard repeats the IconButton enabled flag, so a disabled search
                    // never navigates.
                    if (searchEnabled) {
                        navController.navigate(
                            recordDetailSearchRoute(recordId)
                        )
                    }
                }
            }
            // The search icon uses a black tint, while the share icon uses the theme textPrimary
            // color.
            IconButton(
                onClick = onSearch,
                enabled = searchEnabled,
                content = {
                    Icon(
                        painter = painterResource(R.drawable.search),
                        contentDescription = stringResource(R.string.common_search),
                        modifier =
                            Modifier
                                .size(24.dp)
                                .alpha(
                                    if (searchEnabled) {
                                        1f
                                    } else {
                                        0.5f
                                    }
                                ),
                        tint = Color.Black
                    )
                }
            )
        }

        // Example: if controlsEnabled is true but editing is on, shareEnabled is false and the
        // share icon is drawn at 0.5 alpha.
        val shareEnabled =
            controlsEnabled &&
                !readIsEditing(isEditing)
        // The key is the isEditing field object, not its value. The lambda reads the editing flag
        // when clicked, so it sees the current value without being rebuilt.
        val onShare = remember(
            controlsEnabled,
            isEditing,
        ) {
            {
                // This re-checks the condition at click time, so a click while editing or with
                // controls disabled does nothing.
                if (controlsEnabled &&
                    !readIsEditing(isEditing)
                ) {
                    // This only ever sets the flag to true; nothing in this class sets it back to
                    // false.
                    showShareLayout.value = true
                }
            }
        }
        IconButton(
            onClick = onShare,
            enabled = shareEnabled,
            content = {
                Icon(
                    painter = painterResource(R.drawable.ic_share),
                    contentDescription = "Share",
                    modifier =
                        Modifier
                            .size(24.dp)
                            .alpha(
                                if (shareEnabled) {
                                    1f
                                } else {
                                    0.5f
                                }
                            ),
                    tint = textPrimary
                )
            }
        )
    }
}
