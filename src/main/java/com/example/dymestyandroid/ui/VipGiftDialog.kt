/*
 * Shows a gift dialog whose title, message and two of its three feature lines come from string
 * resources picked by the VipGiftVariant. Inside GlassDialogScaffold the content stacks top to
 * bottom: title, message, image, a checklist of three features, and a primary button. The button's
 * onStartUsing callback is the only way out, so the caller must stop composing the dialog to hide
 * it. Each checklist entry is drawn by VipGiftWelcomeFeatureRow as a blue check badge followed by
 * text.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary

private val VipGiftOutline = Color(0xFFC4C6CF)
/**
 * Fill colour of the circular badge behind each feature row's check mark.
 */
private val VipGiftCheckBlue = Color(0xFF64B5F6)

/**
 * The four when expressions have no else branch, so they cover every VipGiftVariant; adding a
 * variant will not compile until each one picks its resources.
 */
@Composable
fun VipGiftDialog(
    variant: VipGiftVariant,
    onStartUsing: () -> Unit,
) {
    val titleRes = when (variant) {
        VipGiftVariant.Register7d -> R.string.vip_gift_register_title
        VipGiftVariant.Bind30d -> R.string.vip_gift_bind_title
    }
    val messageRes = when (variant) {
        VipGiftVariant.Register7d -> R.string.vip_gift_register_message
        VipGiftVariant.Bind30d -> R.string.vip_gift_bind_message
    }
    val transcriptionRes = when (variant) {
        VipGiftVariant.Register7d -> R.string.vip_gift_register_transcription
        VipGiftVariant.Bind30d -> R.string.vip_gift_bind_transcription
    }
    // Register7d reuses the generic feature summaries string, while Bind30d has its own
    // bind-specific summaries text.
    val summariesRes = when (variant) {
        VipGiftVariant.Register7d -> R.string.vip_gift_feature_summaries
        VipGiftVariant.Bind30d -> R.string.vip_gift_bind_summaries
    }
    // The dialog ignores dismiss requests; it closes only through the start button.
    GlassDialogScaffold(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Title and message share the 20sp size, but the title uses a taller 28sp line height
        // against the message's 24sp, giving it more spacing when wrapped.
        Text(
            text = stringResource(titleRes),
            color = textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = stringResource(messageRes),
            color = textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        Image(
            painter = painterResource(R.drawable.congraduations),
            contentDescription = null,
            modifier = Modifier.size(88.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // wrapContentWidth makes the column only as wide as its longest row, and Start alignment
        // lines up every check badge on one left edge.
        Column(
            modifier = Modifier.wrapContentWidth(),
            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The AI chat line is the same for both variants; only the transcription and summaries
            // lines change.
            VipGiftWelcomeFeatureRow(stringResource(R.string.vip_gift_feature_ai_chat))
            VipGiftWelcomeFeatureRow(stringResource(transcriptionRes))
            VipGiftWelcomeFeatureRow(stringResource(summariesRes))
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))
        // onStartUsing is passed straight through, so the dialog itself keeps no closed state.
        GlassPrimaryButton(
            text = stringResource(R.string.vip_gift_start),
            onClick = onStartUsing,
        )
    }
}

/**
 * Badge geometry: a 22dp circle holds a 14dp icon, leaving 4dp of blue on each side, then a 10dp
 * gap before the 13sp text.
 */
@Composable
private fun VipGiftWelcomeFeatureRow(text: String) {
    // CenterVertically centres the badge against the whole text block, so wrapped text leaves the
    // badge at its middle rather than its first line.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(VipGiftCheckBlue),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description because the row text next to it carries the meaning.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
        Spacer(modifier = Modifier.size(10.dp))
        Text(
            text = text,
            color = textPrimary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
