/*
 * Renders one wizard step in a scrolling column: a progress bar, the step's question and subtitle,
 * a two-column grid of option cards ending in a custom card, and an optional panel for custom
 * text. All state comes from the caller as MutableState and SnapshotStateMap holders, which this
 * composable reads and writes directly, so each tap recomposes whatever else reads them. Picking a
 * regular option stores its id in selections under the step index, collapses the custom panel and
 * advances currentStep, or calls requestGeneratePrompt once currentStep is 6 or more. The custom
 * card only toggles customExpandedStep, which shows TemplateConfigResultContent below the grid.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.theme.TemplateThemeColor
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.theme.TextTertiary
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope

@Composable
@Suppress("FunctionNaming", "LongParameterList")
internal fun BoxScope.StepScrollContent(
    scrollState: ScrollState, context: Context, step: WizardStep,
    currentStep: MutableState<Int>, selections: SnapshotStateMap<Int, String>,
    steps: List<WizardStep>, scope: CoroutineScope,
    customExpandedStep: MutableState<Int>, customTexts: SnapshotStateMap<Int, String>,
    customInput: MutableState<String>,
    generatingPrompt: MutableState<Boolean>, generatedPrompt: MutableState<String>,
    showResult: MutableState<Boolean>
) {
    // The column scrolls with the caller's scrollState, and the BoxScope receiver places it inside
    // the caller's Box.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(TextTertiary)
        ) {
            // Fill fraction is currentStep over 6, so step 3 fills half the track and step 6 fills
            // all of it.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(currentStep.value / 6f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(TemplateThemeColor)
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = context.getString(step.questionResId),
            color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = context.getString(step.subtitleResId),
            color = TextSecondary, fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The step's options plus a trailing "custom" card, laid out two per row
        (step.options + WizardOption(
            "custom", R.string.template_customize_custom_title, R.string.template_customize_custom_hint
        )).chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Chunking the options plus the custom card into pairs gives rows of two; for
                // example, 4 options plus custom make 5 cards, so the last row holds one.
                row.forEach { option ->
                    val isSelected = selections[step.stepIndex] == option.id
                    val isCustom = option.id == "custom"
                    // customExpandedStep holds the index of the step whose custom panel is open,
                    // and this lambda writes 0 to close it.
                    val isExpanded = customExpandedStep.value == step.stepIndex

                    val cardModifier = Modifier
                        .weight(1f)
                        .heightIn(min = 72.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .then(
                            if (isSelected) Modifier.background(TemplateThemeColor.copy(alpha = 0.08f))
                                .border(2.dp, TemplateThemeColor, RoundedCornerShape(12.dp))
                            else Modifier.background(CardBackground)
                                .border(1.dp, DividerColor, RoundedCornerShape(12.dp))
                        )
                    // Every card shares this handler, and the isCustom, isExpanded and isSelected
                    // values it reads were captured during this composition.
                    val keepClick = {
                        if (isCustom) {
                            customExpandedStep.value = if (!isExpanded) step.stepIndex else 0
                            if (!isExpanded) {
                                // On opening the panel, the input is prefilled with the text saved
                                // for this step, or left empty if none is saved, so earlier custom
                                // text can be edited.
                                customInput.value = customTexts[step.stepIndex] ?: ""
                            }
                        } else {
                            // Writing into the SnapshotStateMap replaces any earlier choice for
                            // this step and recomposes the cards, so the new one shows as
                            // highlighted.
                            selections[step.stepIndex] = option.id

                            // Closes any open custom panel so it does not stay visible after the
                            // choice moves on to another step.
                            customExpandedStep.value = 0
                            // Advance to the next step, or generate the prompt after the last one
                            if (currentStep.value < 6) {
                                currentStep.value = currentStep.value + 1
                            }

                            else {
                                // Only reached when currentStep is 6 or more; it receives every
                                // selection and custom text, plus the states it reports generation
                                // progress and results through.
                                requestGeneratePrompt(
                                    scope, steps, context, selections, customTexts,
                                    generatingPrompt, generatedPrompt, showResult
                                )
                            }
                        }
                    }
                    // The padding comes after the click modifier, so the 10 dp inner margin is
                    // also clickable.
                    Box(modifier = UiUtil.noRippleClick(cardModifier, onClick = keepClick).padding(10.dp)) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = context.getString(option.labelResId),
                                color = if (isSelected) TemplateThemeColor else TextPrimary,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, maxLines = 2
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = context.getString(option.descResId),
                                color = TextSecondary, fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 2
                            )
                        }
                    }
                }
                // A lone card in the last row gets a weighted spacer, so it keeps half the width
                // instead of stretching across the row.
                if (row.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        // The panel appears below the whole grid, not under the custom card, and only for the step
        // whose index matches customExpandedStep.
        if (customExpandedStep.value == step.stepIndex) {
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = CardBackground
            ) {
                // This panel gets the same shared state as the cards, so it can save custom text
                // and change the step, the selections or the expanded panel on its own.
                TemplateConfigResultContent(
                    context, step, steps, scope, customInput, customTexts, selections, customExpandedStep,
                    currentStep, generatingPrompt, generatedPrompt, showResult
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}
