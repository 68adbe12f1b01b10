/*
 * Draws the body of one user-guide stage card. It shows either that stage's media or, when there
 * is none, its scrollable text. The caller passes in a shared boolean state that says which of two
 * media (app or glasses) fills the card; false means the glasses media is primary. Tapping the
 * corner thumbnail flips that state, which swaps which media is primary and which is the
 * thumbnail. The active flag reaches only the primary media, and the index only sets the visible
 * step number.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuideMediaUi
import com.example.dymestyandroid.support.UserGuideStepUi
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.UserGuideColors

// This file is part of the UserGuideDetailScreen top-level declarations. It holds the
// content of a guide stage card: media that can be swapped between the app and the
// glasses, a tap-to-switch label, and the step label, title and body text.
//
// Members used here, declared elsewhere in the file:
//   private fun isUserGuideStageCardSwapped(state: MutableState<Boolean>): Boolean
//   private fun setUserGuideStageCardSwapped(state: MutableState<Boolean>, swapped: Boolean)
//   private fun GuideMarkdown(text: String, color: Color, modifier: Modifier, fontSize: TextUnit, lineHeight: TextUnit)
//   private fun GuideMediaFill(media: UserGuideMediaUi, modifier: Modifier, contentScale: ContentScale, autoplay: Boolean, waitForScroll: Boolean, isActive: Boolean)

@Composable
private fun BoxScope.UserGuideStageCardContent(
    ui: UserGuideStepUi,
    isActive: Boolean,
    state: MutableState<Boolean>,
    showStepLabel: Boolean,
    index: Int
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The media branch and the text branch exclude each other, so a stage with media never
        // shows its title, body or step label here.
        if (ui.hasMedia) {
            // Main media follows the current selection, falling back to whichever media exists
            val primary: UserGuideMediaUi? = if (isUserGuideStageCardSwapped(state)) {
                // Example: with both media present and the state true, the app media fills the
                // card and the glasses media becomes the thumbnail; with only glasses media, the
                // glasses media is primary whatever the state.
                ui.appMedia ?: ui.glassesMedia
            } else {
                ui.glassesMedia ?: ui.appMedia
            }
            // The other media is shown as a small thumbnail only when both exist
            val overlay: UserGuideMediaUi? = if (ui.appMedia != null && ui.glassesMedia != null) {
                if (isUserGuideStageCardSwapped(state)) ui.glassesMedia else ui.appMedia
            } else {
                null
            }
            // Full-size media uses Fit, so the whole frame stays visible, letterboxed if needed,
            // rather than cropped.
            if (primary != null) {
                GuideMediaFill(
                    primary,
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                    false,
                    isActive = isActive
                )
            }
            // The badge is chosen by comparing URLs rather than by which branch was taken, so it
            // appears whenever the primary media's URL matches the glasses media's URL.
            if (ui.glassesMedia != null && primary?.url == ui.glassesMedia.url) {
                LiquidGlassSurface(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(14.dp),
                    8.dp
                ) {
                    Text(
                        text = "Glasses",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 10.sp
                    )
                }
            }
            // The overlay is null unless both media exist, so the swap control only appears when
            // there is something to swap to.
            if (overlay != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .width(92.dp)
                        .shadow(8.dp, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        .background(UserGuideColors.surface)
                        .border(2.dp, Color.White, RoundedCornerShape(12.dp))
                        .clickable {
                            // The current value is read when the tap happens and written back
                            // inverted, so each tap alternates the primary media; because the
                            // state is passed in from outside, the choice lives with the caller
                            // rather than inside this composable.
                            setUserGuideStageCardSwapped(state, !isUserGuideStageCardSwapped(state))
                        }
                ) {
                    // The thumbnail always gets isActive false, so only the primary media ever
                    // receives the card's active flag; Crop fills the fixed 64dp-high strip
                    // instead of letterboxing it.
                    GuideMediaFill(
                        overlay,
                        Modifier.fillMaxWidth().height(64.dp),
                        ContentScale.Crop,
                        false,
                        isActive = false
                    )
                    Text(
                        text = stringResource(R.string.guide_tap_to_switch) + " \u21c4",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(UserGuideColors.primary)
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 12.sp
                    )
                }
            }
        } else {
            // The text column has its own scroll state, so a long body scrolls inside the fixed
            // card area instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 22.dp)
            ) {
                if (showStepLabel) {
                    // The index is zero-based, so index 0 is shown as step 1 through the string
                    // resource's format argument.
                    Text(
                        text = stringResource(R.string.guide_step_label, index + 1),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = UserGuideColors.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        letterSpacing = 0.08.sp
                    )
                }
                // Blank titles and bodies are skipped entirely, so their bottom padding does not
                // leave empty gaps.
                if (ui.title.isNotBlank()) {
                    Text(
                        text = ui.title,
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = UserGuideColors.primary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 28.sp
                    )
                }
                if (ui.body.isNotBlank()) {
                    // The body is passed to the markdown renderer instead of a plain Text, so its
                    // formatting is rendered rather than shown as raw characters.
                    GuideMarkdown(ui.body, UserGuideColors.variant)
                }
            }
        }
    }
}
