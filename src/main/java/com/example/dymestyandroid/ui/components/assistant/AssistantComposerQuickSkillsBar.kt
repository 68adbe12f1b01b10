/*
 * Renders the assistant composer's quick-action strip: one horizontally scrolling row of eight
 * fixed capsule buttons. The first three report a prompt kind through onPromptClick, and the other
 * five report a string key through onSkillClick. Every button is drawn by ComposerCapsule, which
 * wraps an optional 16dp icon and a one-line label in a GlassCapsule. The bar keeps no state of
 * its own apart from the scroll position, so the caller decides what each tap does.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Both callbacks are invoked directly from tap handlers, so they run on the UI thread each time a
 * capsule is tapped.
 */
@Composable
fun AssistantComposerQuickSkillsBar(
    onPromptClick: (AssistantComposerPromptKind) -> Unit,
    onSkillClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding comes after horizontalScroll, so it applies to the scrolled content. The side inset
    // therefore scrolls away with the capsules instead of staying fixed at the viewport edges, and
    // the first and last capsules still line up with page content at each scroll end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The prompt capsules pass an AssistantComposerPromptKind value, so the receiver can tell
        // them apart by type.
        ComposerCapsule(stringResource(R.string.assistant_skill_news), {
            onPromptClick(
                AssistantComposerPromptKind.News
            )
        }, drawableRes = R.drawable.icon_assistant_skill_news)
        ComposerCapsule(stringResource(R.string.assistant_skill_file), {
            onPromptClick(
                AssistantComposerPromptKind.File
            )
        }, drawableRes = R.drawable.icon_assistant_skill_file)
        ComposerCapsule(stringResource(R.string.assistant_skill_create_schedule), {
            onPromptClick(
                AssistantComposerPromptKind.Schedule
            )
        }, drawableRes = R.drawable.icon_assistant_skill_schedule)
        // These skill keys are passed as literal strings, so the handler behind onSkillClick must
        // match them exactly.
        ComposerCapsule(
            stringResource(R.string.assistant_skill_phone_call),
            { onSkillClick("call") },
            drawableRes = R.drawable.icon_assistant_skill_call
        )
        ComposerCapsule(
            stringResource(R.string.assistant_skill_simultaneous_interpretation),
            { onSkillClick("interpret") },
            drawableRes = R.drawable.icon_assistant_skill_interpret
        )
        ComposerCapsule(
            stringResource(R.string.assistant_skill_recording_transcription),
            { onSkillClick("transcribe") },
            drawableRes = R.drawable.icon_assistant_skill_transcribe
        )
        ComposerCapsule(
            stringResource(R.string.assistant_skill_after_sales),
            { onSkillClick("support") },
            drawableRes = R.drawable.icon_assistant_skill_support
        )
        ComposerCapsule(
            stringResource(R.string.assistant_skill_user_guide),
            { onSkillClick("guide") },
            drawableRes = R.drawable.icon_assistant_skill_guide
        )
    }
}

/**
 * When both drawableRes and icon are given, drawableRes wins. When neither is given, only the
 * label is shown.
 */
@Composable
private fun ComposerCapsule(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    drawableRes: Int? = null
) {
    GlassCapsule(
        modifier = with(UiUtil) {
            // The click modifier is an extension declared inside UiUtil, which is why it is called
            // within with(UiUtil).
            Modifier.widthIn(max = 220.dp).noRippleClick(onClick = onClick)
        },
        height = 36.dp,
        tint = Color.White
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (drawableRes != null) {
                // The image is decorative (contentDescription = null) because the label beside it
                // already names the action.
                Image(
                    painter = painterResource(id = drawableRes),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            } else if (icon != null) {
                // Only a vector icon is tinted to match the text; drawable resources keep their
                // own colours.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = textPrimary
                )
            }
            // A single line with ellipsis, together with the 220dp maximum width, keeps a long
            // translated label from growing the capsule past that cap or wrapping inside its fixed
            // 36dp height.
            Text(
                text = label,
                color = textPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
