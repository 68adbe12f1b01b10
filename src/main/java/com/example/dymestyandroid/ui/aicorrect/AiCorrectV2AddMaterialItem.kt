/*
 * Renders the input area at the end of the reference-material list: two text fields, a tappable
 * "add material" label and the start button. The fields read and write the caller-held
 * materialTitle and materialText states directly, so what the user typed survives recomposition
 * and is visible to the caller. The add tap checks those states against ui.referenceMaterials,
 * hands them to onAddMaterial and then clears them. The 20-item cap only holds if onAddMaterial
 * grows ui.referenceMaterials, because the check counts that list.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

internal class AiCorrectV2AddMaterialItem(
    private val ui: AiCorrectV2UiState,
    private val onAddMaterial: (String, String) -> Unit,
    private val onStart: () -> Unit,
    private val materialTitle: MutableState<String>,
    private val materialText: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedField(
            value = materialTitle.value,
            onValueChange = { materialTitle.value = it },
            label = stringResource(R.string.record_detail_ai_correct_material_title),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedField(
            value = materialText.value,
            onValueChange = { materialText.value = it },
            label = stringResource(R.string.record_detail_ai_correct_material_text),
            72,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.record_detail_ai_correct_add_material),
            color = Navy,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable {
                // Only add when both fields are filled and fewer than 20 materials exist
                if (materialTitle.value.isNotBlank() &&
                    materialText.value.isNotBlank() &&
                    ui.referenceMaterials.size < 20
                ) {
                    // Only the title is trimmed; the text goes through as typed, so "  Intro "
                    // becomes "Intro" while the body keeps its spaces and line breaks.
                    // Whitespace-only input never gets here because isNotBlank rejects it.
                    onAddMaterial(materialTitle.value.trim(), materialText.value)
                    // Both fields are cleared only after a successful add, so a rejected tap
                    // (blank field or 20 materials already) leaves the user's input in place.
                    materialTitle.value = ""
                    materialText.value = ""
                }
            },
        )

        Spacer(Modifier.height(20.dp))
        // Start is always enabled, so it can be tapped with zero materials and with unsaved text
        // still in the fields.
        PrimaryButton(
            text = stringResource(R.string.record_detail_ai_correct_start),
            onClick = onStart,
            enabled = true,
        )
        Spacer(Modifier.height(24.dp))
    }
}
