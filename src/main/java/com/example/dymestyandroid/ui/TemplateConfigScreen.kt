/*
 * Runs a six-step wizard in which the user picks one option per step or types a custom answer,
 * sends a summary of the answers to the server to generate a prompt, shows the result for editing,
 * and hands it back to the previous screen. TemplateConfigScreenContent keeps all state in
 * remembered Compose state: the current step, per-step selections and custom inputs keyed by step
 * index, the open custom panel, the draft text, the result flag, the generated prompt and the
 * loading flag. The private helpers below receive that state as plain maps and setter lambdas.
 * requestGeneratePrompt builds its request text through buildUserInput and getStepLabel, calls the
 * API in the screen's coroutine scope, and on success switches the screen into result mode.
 * usePromptAndPop returns the text through the previous back-stack entry, and resetAll sends the
 * user back to step 1.
 */
package com.example.dymestyandroid.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiWrapper
import com.example.dymestyandroid.api.TemplatePromptGenerateReq
import com.example.dymestyandroid.api.TemplatePromptGenerateResp
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.templateThemeColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sentinel id stored in selections once a typed answer is confirmed, and appended as the last card
 * on every step. getStepLabel reads it as "take the text from customInputs", so no real option in
 * any step may use this id.
 */
private const val CUSTOM_OPTION_ID = "custom"

/**
 * Builds the six steps in a fixed order. stepIndex runs 1..6 and must equal list position plus
 * one, because the screen finds the current step with steps.getOrNull(currentStep - 1) and keys
 * both maps by stepIndex. Option ids only need to be unique within a step: "professional" appears
 * in step 1 and step 5 without clashing, because selections are stored per step. defaultResId
 * supplies the answer text when a step is left unanswered.
 */
private fun wizardSteps(context: Context): List<WizardStep> = listOf(
    WizardStep(
        stepIndex = 1,
        questionResId = R.string.template_customize_step1_title,
        subtitleResId = R.string.template_customize_step1_subtitle,
        defaultResId = R.string.template_customize_default_scenario,
        sectionTitleResId = R.string.template_section_context,
        R.string.template_build_context,
        options = listOf(
            WizardOption("meeting", R.string.template_opt_meeting, R.string.template_opt_meeting_desc),
            WizardOption("lecture", R.string.template_opt_lecture, R.string.template_opt_lecture_desc),
            WizardOption("interview", R.string.template_opt_interview, R.string.template_opt_interview_desc),
            WizardOption("casual", R.string.template_opt_casual, R.string.template_opt_casual_desc),
            WizardOption("service", R.string.template_opt_service, R.string.template_opt_service_desc),
            WizardOption("brainstorm", R.string.template_opt_brainstorm, R.string.template_opt_brainstorm_desc),
            WizardOption("media", R.string.template_opt_media, R.string.template_opt_media_desc),
            WizardOption("professional", R.string.template_opt_professional, R.string.template_opt_professional_desc)
        )
    ),
    WizardStep(
        stepIndex = 2,
        questionResId = R.string.template_customize_step2_title,
        subtitleResId = R.string.template_customize_step2_subtitle,
        defaultResId = R.string.template_customize_default_role,
        sectionTitleResId = R.string.template_section_role,
        R.string.template_build_role,
        options = listOf(
            WizardOption("assistant", R.string.template_opt_assistant, R.string.template_opt_assistant_desc),
            WizardOption("secretary", R.string.template_opt_secretary, R.string.template_opt_secretary_desc),
            WizardOption("expert", R.string.template_opt_expert, R.string.template_opt_expert_desc),
            WizardOption("writer", R.string.template_opt_writer, R.string.template_opt_writer_desc),
            WizardOption("analyst", R.string.template_opt_analyst, R.string.template_opt_analyst_desc),
            WizardOption("translator", R.string.template_opt_translator, R.string.template_opt_translator_desc)
        )
    ),
    WizardStep(
        stepIndex = 3,
        questionResId = R.string.template_customize_step3_title,
        subtitleResId = R.string.template_customize_step3_subtitle,
        defaultResId = R.string.template_customize_default_audience,
        sectionTitleResId = R.string.template_section_audience,
        R.string.template_build_audience,
        options = listOf(
            WizardOption("me", R.string.template_opt_me, R.string.template_opt_me_desc),
            WizardOption("boss", R.string.template_opt_boss, R.string.template_opt_boss_desc),
            WizardOption("team", R.string.template_opt_team, R.string.template_opt_team_desc),
            WizardOption("dev", R.string.template_opt_dev, R.string.template_opt_dev_desc),
            WizardOption("public", R.string.template_opt_public, R.string.template_opt_public_desc),
            WizardOption("student", R.string.template_opt_student, R.string.template_opt_student_desc),
            WizardOption("investor", R.string.template_opt_investor, R.string.template_opt_investor_desc),
            WizardOption("client", R.string.template_opt_client, R.string.template_opt_client_desc)
        )
    ),
    WizardStep(
        stepIndex = 4,
        questionResId = R.string.template_customize_step4_title,
        subtitleResId = R.string.template_customize_step4_subtitle,
        defaultResId = R.string.template_customize_default_focus,
        sectionTitleResId = R.string.template_section_task,
        R.string.template_build_focus,
        options = listOf(
            WizardOption("summary", R.string.template_opt_summary, R.string.template_opt_summary_desc),
            WizardOption("action_items", R.string.template_opt_action_items, R.string.template_opt_action_items_desc),
            WizardOption("decisions", R.string.template_opt_decisions, R.string.template_opt_decisions_desc),
            WizardOption("points", R.string.template_opt_points, R.string.template_opt_points_desc),
            WizardOption("analysis", R.string.template_opt_analysis, R.string.template_opt_analysis_desc),
            WizardOption("timeline", R.string.template_opt_timeline, R.string.template_opt_timeline_desc)
        )
    ),
    WizardStep(
        stepIndex = 5,
        questionResId = R.string.template_customize_step5_title,
        subtitleResId = R.string.template_customize_step5_subtitle,
        defaultResId = R.string.template_customize_default_tone,
        sectionTitleResId = R.string.template_section_tone,
        R.string.template_build_tone,
        options = listOf(
            WizardOption("professional", R.string.template_opt_tone_professional, R.string.template_opt_tone_professional_desc),
            WizardOption("enthusiastic", R.string.template_opt_tone_enthusiastic, R.string.template_opt_tone_enthusiastic_desc),
            WizardOption("critical", R.string.template_opt_tone_critical, R.string.template_opt_tone_critical_desc),
            WizardOption("humorous", R.string.template_opt_tone_humorous, R.string.template_opt_tone_humorous_desc),
            WizardOption("concise", R.string.template_opt_tone_concise, R.string.template_opt_tone_concise_desc),
            WizardOption("empathetic", R.string.template_opt_tone_empathetic, R.string.template_opt_tone_empathetic_desc),
            WizardOption("story", R.string.template_opt_tone_story, R.string.template_opt_tone_story_desc),
            WizardOption("persuasive", R.string.template_opt_tone_persuasive, R.string.template_opt_tone_persuasive_desc)
        )
    ),
    WizardStep(
        stepIndex = 6,
        questionResId = R.string.template_customize_step6_title,
        subtitleResId = R.string.template_customize_step6_subtitle,
        defaultResId = R.string.template_customize_default_length,
        sectionTitleResId = R.string.template_section_length,
        R.string.template_build_length,
        options = listOf(
            WizardOption("tweet", R.string.template_opt_length_tweet, R.string.template_opt_length_tweet_desc),
            WizardOption("short", R.string.template_opt_length_short, R.string.template_opt_length_short_desc),
            WizardOption("medium", R.string.template_opt_length_medium, R.string.template_opt_length_medium_desc),
            WizardOption("long", R.string.template_opt_length_long, R.string.template_opt_length_long_desc),
            WizardOption("comprehensive", R.string.template_opt_length_comprehensive, R.string.template_opt_length_comprehensive_desc),
            WizardOption("outline", R.string.template_opt_length_outline, R.string.template_opt_length_outline_desc),
            WizardOption("minutes", R.string.template_opt_length_minutes, R.string.template_opt_length_minutes_desc),
            WizardOption("social", R.string.template_opt_length_social, R.string.template_opt_length_social_desc)
        )
    )
)

/** AI引导配置页面 */
@Composable
fun TemplateConfigScreen(
    navController: NavHostController,
    initialConfig: TemplateConfig? = null
) {
    // Forwards both arguments unchanged to the content composable.
    TemplateConfigScreenContent(navController, initialConfig)
}

/**
 * Draws either the wizard (showResult false) or the result editor (showResult true) inside one
 * PageScaffold. Both modes read and write the same remembered state below, so switching modes
 * keeps every answer.
 */
@Composable
fun TemplateConfigScreenContent(
    navController: NavHostController,
    initialConfig: TemplateConfig?
) {
    val context = LocalContext.current
    // Remembered once so the step list is not rebuilt on every recomposition; the texts are
    // resolved from resource ids only when drawn.
    val steps = remember { wizardSteps(context) }
    // One-based and kept within 1..6 by the Back and Next guards; the progress bar uses
    // currentStep / 6f, so step 3 fills half the track.
    var currentStep by remember { mutableStateOf(1) }
    var showResult by remember { mutableStateOf(false) }

    // Maps stepIndex to the chosen option id or CUSTOM_OPTION_ID. A missing key means the step was
    // skipped with Next, and getStepLabel then falls back to the step's default text. Being a
    // state map, each write redraws the selection borders.
    val selections = remember { mutableStateMapOf<Int, String>() }
    // Confirmed custom text per stepIndex. It stays stored even if the user later picks a regular
    // option for that step; getStepLabel then ignores it, because a regular selection takes
    // priority.
    val customInputs = remember { mutableStateMapOf<Int, String>() }

    // stepIndex whose custom panel is open, or 0 for none; 0 cannot collide with a step because
    // stepIndex starts at 1.
    var expandedStep by remember { mutableStateOf(0) }
    // One draft buffer shared by all steps. It is reloaded from customInputs when a panel opens
    // and cleared on confirm, so a draft that is never confirmed is not saved.
    var customText by remember { mutableStateOf("") }
    // Filled by the server reply and then edited freely in the result field; copy and use both
    // take the edited text.
    var generatedPrompt by remember { mutableStateOf("") }
    var generating by remember { mutableStateOf(false) }
    // Tied to this composable. The launched request runs in this scope, which is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Hide the navigation bar while this screen is shown and restore the previous flags afterwards
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val window = activity?.window
        // Reads the current flags before adding the hide-navigation bits so that onDispose can
        // restore them exactly. When the context is not an Activity, window is null and every step
        // here does nothing.
        val originalFlags = window?.decorView?.systemUiVisibility ?: 0
        window?.decorView?.systemUiVisibility = originalFlags or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Runs when the screen leaves composition, putting back the flags captured on entry.
        onDispose { window?.decorView?.systemUiVisibility = originalFlags }
    }

    // The scaffold's back action pops without storing a result; only the use button below passes a
    // prompt back.
    PageScaffold(
        title = stringResource(R.string.template_customize_guide_title),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
        horizontalPadding = 20.dp
    ) { innerPadding ->
        if (showResult) {
            // Used by the keyboard's Done action to drop focus and close the keyboard, since the
            // multi-line field has no other way to finish editing.
            val focusManager = LocalFocusManager.current
            // The same scroll state drives both the scrollbar and the column, so the scrollbar
            // tracks the column's position.
            val scrollState = rememberScrollState()
            WithVerticalScrollbar(
                scrollState = scrollState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        modifier = Modifier.padding(top = pageContentTopSpacing),
                        text = stringResource(R.string.template_customize_result_title),
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal
                    )
                    Spacer(modifier = Modifier.height(AppDimens.componentGap))

                    LiquidGlassSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp),
                        cornerRadius = 16.dp
                    ) {
                        // Editable copy of the server result: each edit writes straight back into
                        // generatedPrompt.
                        OutlinedTextField(
                            value = generatedPrompt,
                            onValueChange = { generatedPrompt = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 200.dp),
                            textStyle = TextStyle(fontSize = 14.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                            singleLine = false,
                            maxLines = Int.MAX_VALUE,
                            minLines = 6,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary,
                                unfocusedTextColor = textPrimary,
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                focusedBorderColor = Color.Transparent,
                                unfocusedBorderColor = Color.Transparent
                            )
                        )
                    }

                    Spacer(modifier = Modifier.height(AppDimens.componentGap))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        LiquidGlassSurface(
                            modifier = Modifier
                                .height(40.dp)
                                .noRippleClick {
                                    // Copies whatever is in the field now, edits included. If the
                                    // cast to ClipboardManager fails, nothing is copied, yet the
                                    // toast below still shows.
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                    clipboard?.setPrimaryClip(
                                        ClipData.newPlainText("prompt", generatedPrompt)
                                    )
                                    ToastUtils.showShort(context, context.getString(R.string.template_copied))
                                },
                            cornerRadius = 14.dp
                        ) {
                        }
                    }

                    Spacer(modifier = Modifier.height(AppDimens.componentGap))

                    GlassCapsule(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .noRippleClick {
                                // Passes the possibly edited prompt back to the previous screen
                                // and closes this one.
                                usePromptAndPop(navController, generatedPrompt)
                            },
                        height = 50.dp,
                        tint = HomeLiquidGlassParams.defaultTint
                    ) {
                    }

                    Spacer(modifier = Modifier.height(AppDimens.buttonGap))

                    // Starts the wizard over from step 1. generatedPrompt is left as it is and is
                    // replaced on the next successful generation.
                    TextButton(
                        onClick = {
                            resetAll(
                                selections, customInputs, { currentStep = it }, { showResult = it },
                                { expandedStep = it }, { customText = it }
                            )
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                    }

                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                }
            }
        } else {
            // Wizard mode. If currentStep were ever outside 1..6, getOrNull gives null and the
            // content lambda returns early, drawing nothing instead of throwing.
            val step = steps.getOrNull(currentStep - 1) ?: return@PageScaffold
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    val scrollState = rememberScrollState()
                    // weight(1f, fill = false) lets the scrolling area take at most the height
                    // left over, so the Back and Next row below always stays on screen, while
                    // short content is not stretched.
                    WithVerticalScrollbar(
                        scrollState = scrollState,
                        modifier = Modifier.weight(1f, fill = false)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState)
                                .padding(horizontal = 20.dp)
                                .padding(bottom = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Spacer(modifier = Modifier.height(AppDimens.componentGap))

                            // Progress track; the inner box fills currentStep / 6f of its width,
                            // for example 1/6 at step 1 and the full width at step 6.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(textTertiary)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(currentStep / 6f)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(templateThemeColor)
                                )
                            }

                            Spacer(modifier = Modifier.height(AppDimens.componentGap))
                            Text(
                                text = stringResource(step.questionResId),
                                color = textPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Normal
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = context.getString(step.subtitleResId),
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                            Spacer(modifier = Modifier.height(AppDimens.componentGap))

                            // Adds the custom card after the step's own options. Eight options
                            // become nine cards, which chunked(2) splits into five rows with a
                            // single card in the last; six options become seven cards, again with
                            // a lone last card.
                            val options = step.options + WizardOption(
                                CUSTOM_OPTION_ID,
                                R.string.template_customize_custom_title,
                                R.string.template_customize_custom_hint
                            )
                            val rows = options.chunked(2)

                            rows.forEach { rowOptions ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    rowOptions.forEach { option ->
                                        val isSelected = selections[step.stepIndex] == option.id
                                        val isCustom = option.id == CUSTOM_OPTION_ID
                                        // Read at composition time, so the click handler below
                                        // toggles against the state that was on screen when the
                                        // card was drawn.
                                        val isExpanded = expandedStep == step.stepIndex

                                        LiquidGlassSurface(
                                            modifier = Modifier
                                                .weight(1f)
                                                .heightIn(min = 72.dp)
                                                .then(
                                                    if (isSelected) Modifier.border(
                                                        2.dp,
                                                        templateThemeColor,
                                                        RoundedCornerShape(14.dp)
                                                    ) else Modifier
                                                )
                                                .noRippleClick {
                                                    // The custom card only opens or closes its panel and
                                                    // never advances on its own. Opening preloads any
                                                    // text confirmed earlier for this step, so the user
                                                    // can edit it again.
                                                    if (isCustom) {
                                                        expandedStep = if (isExpanded) 0 else step.stepIndex
                                                        if (!isExpanded) {
                                                            customText = customInputs[step.stepIndex] ?: ""
                                                        }
                                                    } else {
                                                        // Picking a regular option records it, closes any
                                                        // open panel and moves forward at once. On step 6 it
                                                        // starts generation directly, so the user never
                                                        // needs the Next button to finish.
                                                        selections[step.stepIndex] = option.id
                                                        expandedStep = 0
                                                        if (currentStep < 6) {
                                                            currentStep++
                                                        } else {
                                                            requestGeneratePrompt(
                                                                context, scope, steps, selections, customInputs,
                                                                { generating = it }, { generatedPrompt = it }, { showResult = it }
                                                            )
                                                        }
                                                    }
                                                },
                                            cornerRadius = 14.dp,
                                            tint = if (isSelected) selectedBackground else Color.White
                                        ) {
                                            Column(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(10.dp),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                            ) {
                                                Text(
                                                    text = stringResource(option.labelResId),
                                                    color = if (isSelected) templateThemeColor else textPrimary,
                                                    fontSize = 14.sp,
                                                    fontWeight = FontWeight.Normal,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 2
                                                )
                                                Spacer(modifier = Modifier.height(4.dp))
                                                Text(
                                                    text = context.getString(option.descResId),
                                                    color = textSecondary,
                                                    fontSize = 12.sp,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 2
                                                )
                                            }
                                        }
                                    }
                                    // Fills the empty half of a row holding a single card, so the
                                    // lone card keeps the same width as cards in full rows.
                                    if (rowOptions.size == 1) {
                                        Spacer(modifier = Modifier.weight(1f))
                                    }
                                }
                                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                            }

                            // The panel belongs to one step only. Moving away with Back or Next
                            // hides it, but expandedStep is not reset, so it shows again when the
                            // user returns to that step.
                            if (expandedStep == step.stepIndex) {
                                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                                LiquidGlassSurface(
                                    modifier = Modifier
                                        .fillMaxWidth(),
                                    cornerRadius = 14.dp
                                ) {
                                    Column(
                                        modifier = Modifier.padding(12.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = stringResource(R.string.template_customize_custom_title),
                                            color = textPrimary,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Normal
                                        )
                                        Spacer(modifier = Modifier.height(8.dp))
                                        LiquidGlassSurface(
                                            modifier = Modifier.fillMaxWidth(),
                                            cornerRadius = 12.dp
                                        ) {
                                            OutlinedTextField(
                                                value = customText,
                                                onValueChange = { customText = it },
                                                modifier = Modifier.fillMaxWidth(),
                                                placeholder = {
                                                    Text(text = stringResource(R.string.template_customize_custom_hint))
                                                },
                                                singleLine = true,
                                                colors = OutlinedTextFieldDefaults.colors(
                                                    focusedContainerColor = Color.Transparent,
                                                    unfocusedContainerColor = Color.Transparent,
                                                    focusedBorderColor = Color.Transparent,
                                                    unfocusedBorderColor = Color.Transparent
                                                )
                                            )
                                        }
                                        Spacer(modifier = Modifier.height(8.dp))
                                        GlassCapsule(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(44.dp)
                                                .noRippleClick {
                                                    // Blank input is ignored without any message.
                                                    // Otherwise the text is stored, the step is marked
                                                    // custom, the panel closes, the draft is cleared,
                                                    // and the wizard advances or generates on the last
                                                    // step, just like a regular pick.
                                                    if (customText.isNotBlank()) {
                                                        customInputs[step.stepIndex] = customText
                                                        selections[step.stepIndex] = CUSTOM_OPTION_ID
                                                        expandedStep = 0
                                                        customText = ""
                                                        if (currentStep < 6) {
                                                            currentStep++
                                                        } else {
                                                            requestGeneratePrompt(
                                                                context, scope, steps, selections, customInputs,
                                                                { generating = it }, { generatedPrompt = it }, { showResult = it }
                                                            )
                                                        }
                                                    }
                                                },
                                            height = 44.dp,
                                            tint = HomeLiquidGlassParams.defaultTint
                                        ) {
                                        }
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(AppDimens.componentGap))
                        }
                    }

                    // Fixed button row below the scroll area, padded by the navigation-bar insets
                    // so it is not covered when that bar shows.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                            .windowInsetsPadding(WindowInsets.navigationBars),
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                        verticalAlignment = Alignment.Top
                    ) {
                        GlassCapsule(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .noRippleClick {
                                    // Back stops at step 1; its label turns to the secondary
                                    // colour there to show it has no effect.
                                    if (currentStep > 1) {
                                        currentStep--
                                    }
                                },
                            height = 44.dp
                        ) {
                            Text(
                                text = stringResource(R.string.template_customize_back),
                                color = if (currentStep > 1) textPrimary else textSecondary,
                                fontSize = 16.sp
                            )
                        }

                        GlassCapsule(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .noRippleClick {
                                    // Next does not require an answer, so steps can be skipped; on
                                    // step 6 it requests generation with whatever has been chosen,
                                    // and skipped steps use their default text.
                                    if (currentStep < 6) {
                                        currentStep++
                                    } else {
                                        requestGeneratePrompt(
                                            context, scope, steps, selections, customInputs,
                                            { generating = it }, { generatedPrompt = it }, { showResult = it }
                                        )
                                    }
                                },
                            height = 44.dp,
                            tint = HomeLiquidGlassParams.defaultTint
                        ) {
                        }
                    }
                }

                // Loading overlay drawn over the wizard while a request runs. The empty
                // pointerInput makes the overlay itself a touch target, so taps land on it rather
                // than on the cards beneath. On success showResult switches to result mode, which
                // removes this whole branch.
                if (generating) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(backgroundPrimary.copy(alpha = 0.9f))
                            .pointerInput(Unit) {},
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            CircularProgressIndicator(color = templateThemeColor)
                            Spacer(modifier = Modifier.height(AppDimens.componentGap))
                            Text(
                                text = stringResource(R.string.template_ai_generate_loading),
                                color = textSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Answer text for one step, checked in this order: the label of a regular selection, then
 * non-blank custom text, then the step's default. For example, step 2 with "writer" selected gives
 * the writer label; a custom selection with customInputs[2] = "Editor" gives "Editor"; no entry
 * gives the default role text. A selected id not found among the step's options also falls back to
 * the default.
 */
private fun getStepLabel(
    selections: Map<Int, String>,
    customInputs: Map<Int, String>,
    context: Context,
    step: WizardStep
): String {
    val selected = selections[step.stepIndex]
    if (selected != null && selected != CUSTOM_OPTION_ID) {
        val option = step.options.firstOrNull { it.id == selected }
        return context.getString(option?.labelResId ?: step.defaultResId)
    }
    val custom = customInputs[step.stepIndex]
    if (!custom.isNullOrBlank()) return custom
    return context.getString(step.defaultResId)
}

/**
 * Same order of priority as getStepLabel, but yields the option's description; custom text and the
 * default are returned as they are.
 */
private fun getStepDesc(
    selections: Map<Int, String>,
    customInputs: Map<Int, String>,
    context: Context,
    step: WizardStep
): String {
    val selected = selections[step.stepIndex]
    if (selected != null && selected != CUSTOM_OPTION_ID) {
        val option = step.options.firstOrNull { it.id == selected }
        return context.getString(option?.descResId ?: step.defaultResId)
    }
    val custom = customInputs[step.stepIndex]
    if (!custom.isNullOrBlank()) return custom
    return context.getString(step.defaultResId)
}

/**
 * Joins one "section title: answer" pair per step, in step order, with "; ", so the result always
 * holds six pairs even when every step was skipped and only defaults remain.
 */
private fun buildUserInput(
    steps: List<WizardStep>,
    context: Context,
    selections: Map<Int, String>,
    customInputs: Map<Int, String>
): String {
    return steps.joinToString("; ") { step ->
        val label = getStepLabel(selections, customInputs, context, step)
        "${context.getString(step.sectionTitleResId)}: $label"
    }
}

/**
 * Builds the request text, shows the loading overlay, calls the API in the given scope, and on
 * success stores the prompt and switches to result mode. Every failure path ends in a toast and
 * leaves the wizard where it was.
 */
private fun requestGeneratePrompt(
    context: Context,
    scope: CoroutineScope,
    steps: List<WizardStep>,
    selections: Map<Int, String>,
    customInputs: Map<Int, String>,
    setGenerating: (Boolean) -> Unit,
    setGeneratedPrompt: (String) -> Unit,
    setShowResult: (Boolean) -> Unit
) {
    // Because each pair carries a section title, this text is non-empty whenever steps is
    // non-empty.
    val userInput = buildUserInput(steps, context, selections, customInputs)
    if (userInput.isBlank()) {
        ToastUtils.showShort(context, context.getString(R.string.template_ai_generate_input_required))
        return
    }
    // Set before the launch so the overlay appears in the same frame as the tap, before the
    // network call starts.
    setGenerating(true)
    scope.launch {
        try {
            // The app's current language code is sent with the answers.
            val lang = LocaleManager.getCurrentLanguage(context).code
            val resp: ApiWrapper<TemplatePromptGenerateResp> = ApiProvider.service.generateTemplatePrompt(
                TemplatePromptGenerateReq(userInput, lang)
            )
            // Success needs both code 200 and a non-blank prompt; a 200 reply with an empty prompt
            // falls through to the final branch and shows the server message or the retry text.
            if (resp.code == 200 && !resp.data?.prompt.isNullOrBlank()) {
                // The non-null assertion holds here because the condition above has just checked
                // that data and its prompt are present.
                setGeneratedPrompt(resp.data!!.prompt)
                setShowResult(true)
            } else if (resp.code == 403) {
                ToastUtils.showShort(context, context.getString(R.string.template_ai_generate_error_pro))
            } else {
                // Any other code shows the server's message, or the generic retry text when that
                // message is blank.
                ToastUtils.showShort(
                    context,
                    resp.message.ifBlank { context.getString(R.string.template_ai_generate_error_retry) }
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from the call, such as a network or parsing failure, shows the
            // generic retry text.
            ToastUtils.showShort(context, context.getString(R.string.template_ai_generate_error_retry))
        } finally {
            // Runs on every path, success included, so the overlay never stays up after the
            // request ends.
            setGenerating(false)
        }
    }
}

private fun usePromptAndPop(navController: NavHostController, generatedPrompt: String) {
    // Writes the prompt under the key "templateConfigResult" into the previous entry's saved state
    // before popping, so that screen can read it once it is back on top. With no previous entry
    // nothing is stored, but the pop still happens.
    navController.previousBackStackEntry?.savedStateHandle?.set("templateConfigResult", generatedPrompt)
    navController.popBackStack()
}

/**
 * Returns the wizard to a fresh start: step 1, wizard mode, no answers, no stored custom text, no
 * open panel and an empty draft. All writes happen in one click handler, so they show up together
 * in the next recomposition.
 */
private fun resetAll(
    selections: MutableMap<Int, String>,
    customInputs: MutableMap<Int, String>,
    setCurrentStep: (Int) -> Unit,
    setShowResult: (Boolean) -> Unit,
    setExpandedStep: (Int) -> Unit,
    setCustomText: (String) -> Unit
) {
    setCurrentStep(1)
    setShowResult(false)
    selections.clear()
    customInputs.clear()
    setExpandedStep(0)
    setCustomText("")
}
