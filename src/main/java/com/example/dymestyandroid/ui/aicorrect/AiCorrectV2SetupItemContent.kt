/*
 * Draws the setup header of the correction list: a bold title, a row of mode chips showing the
 * current correction mode, and an instructions text field. Nothing is changed here. Edits go out
 * through onModeChange and onInstructionsChange, so the shown values change only after the caller
 * passes a new state in.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

internal class AiCorrectV2SetupItemContent(
    private val ui: AiCorrectV2UiState,
    private val onModeChange: (String) -> Unit,
    private val onInstructionsChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Spacers of 8, 8 and 12 dp separate the title, the chips and the field vertically.
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.record_detail_ai_correct),
            color = OnSurface,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        ModeChipRow(ui.correctionMode, onModeChange)
        Spacer(Modifier.height(12.dp))
        OutlinedField(
            ui.instructions,
            onInstructionsChange,
            stringResource(R.string.record_detail_ai_correct_instructions_hint),
            88,
        )
    }
}
