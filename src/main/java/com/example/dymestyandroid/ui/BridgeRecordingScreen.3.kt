/*
 * Lays out a recording screen as one white rounded card with a tick band, a waveform, a large
 * elapsed-time readout and a hint, and then draws an overlay of layers on top of it. The caller
 * owns every mutable state holder. This composable reads their current values for the card through
 * the read helpers and hands the holders themselves to BridgeRecordingScreenLayers. Because Box
 * draws its children in order, the layers always sit above the card, and they receive the card's
 * LayerBackdrop through localLayerBackdrop.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.utils.DurationFormatter
import com.kyant.backdrop.backdrops.layerBackdrop

// Fills the scaffold's inner area with the backdrop card holding the tick overlay,
// the wave bars, the elapsed-time text and the hint text, then the overlay layers.
@Composable
private fun BridgeRecordingScreenContent(
    backdrop: com.kyant.backdrop.backdrops.LayerBackdrop,
    spacerHeight: androidx.compose.ui.unit.Dp,
    hintText: String,
    tickOffset: androidx.compose.runtime.MutableFloatState,
    isRecording: androidx.compose.runtime.MutableState<Boolean>,
    isPaused: androidx.compose.runtime.MutableState<Boolean>,
    isActive: androidx.compose.runtime.MutableState<Boolean>,
    waveAmplitude: androidx.compose.runtime.MutableState<Float>,
    startTimeMillis: androidx.compose.runtime.MutableState<Long?>,
    windowStartMillis: androidx.compose.runtime.MutableState<Long>,
    windowEndMillis: androidx.compose.runtime.MutableState<Long>,
    elapsedSeconds: androidx.compose.runtime.MutableState<Int>,
    context: android.content.Context,
    user: UserPrefs.User,
    scope: kotlinx.coroutines.CoroutineScope,
    isSaving: androidx.compose.runtime.MutableState<Boolean>,
    statusMessage: androidx.compose.runtime.MutableState<String>,
    selectedDeviceId: androidx.compose.runtime.MutableState<String?>,
    showDialog: androidx.compose.runtime.MutableState<Boolean>,
    lastError: androidx.compose.runtime.MutableState<String?>,
    pendingAction: androidx.compose.runtime.MutableState<String?>,
    innerPadding: PaddingValues
) {
    // Modifiers apply from the outside in. The scaffold's innerPadding is removed first, then the
    // remaining area is filled. After that come the 16dp sides plus pageContentTopSpacing, the
    // navigation bar inset, and an extra 20dp at the bottom.
    val baseModifier = Modifier
        .padding(innerPadding)
        .fillMaxSize()
        .padding(start = 16.dp, end = 16.dp, top = pageContentTopSpacing)
        .navigationBarsPadding()
        .padding(bottom = 20.dp)

    Box(modifier = baseModifier, contentAlignment = Alignment.TopStart) {
        // The 28dp clip comes before layerBackdrop and background, so the recorded backdrop layer
        // and the white fill both keep the rounded corners. The same backdrop object is later
        // provided to the overlay layers.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(28.dp))
                .layerBackdrop(backdrop)
                .background(Color.White)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the waveform area whatever height is left after the fixed spacers,
            // the timer and the hint below it. On a short screen this area shrinks while the text
            // keeps its size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(40.dp))
                    // Takes the current tick offset and the shared RecordingLayout.tickBandHeight,
                    // so the band above the bars has a fixed height. Its color here is
                    // transparent.
                    TicksOverlay(
                        tickOffset = readTickOffset(tickOffset),
                        bandHeight = RecordingLayout.tickBandHeight,
                        color = Color.Transparent
                    )
                    // Builds the sample list from the recording flags, the amplitude, the start
                    // time and the time window. Each value is read once here and passed in
                    // plainly.
                    val samples = rememberEnv(
                        isRecording = readIsRecording(isRecording),
                        isPaused = readIsPaused(isPaused),
                        isActive = readIsActive(isActive),
                        waveAmplitude = readWaveAmplitude(waveAmplitude),
                        startTimeMillis = readStartTimeMillis(startTimeMillis),
                        windowStartMillis = readWindowStartMillis(windowStartMillis),
                        windowEndMillis = readWindowEndMillis(windowEndMillis)
                    )
                    // The isRecording value given here is the same one fed into rememberEnv.
                    // weight(1f) lets the bars take all the column height left after the 40dp
                    // spacer and the tick band.
                    IOSWaveBars(
                        list = samples,
                        isRecording = readIsRecording(isRecording),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    )
                }
            }
            Spacer(Modifier.height(50.dp))
            // Shows elapsedSeconds through DurationFormatter.formatElapsed. It is centered on its
            // own, because the card column aligns its children to the start.
            Text(
                text = DurationFormatter.formatElapsed(readElapsedSeconds(elapsedSeconds)),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textBlack90,
                fontSize = 48.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Normal
            )
            // The timer and the hint are separated by a gap of componentGap + spacerHeight +
            // componentGap. For example, with spacerHeight at 0dp, only the two componentGaps
            // remain.
            Spacer(Modifier.height(AppDimens.componentGap))
            Spacer(Modifier.height(spacerHeight))
            Spacer(Modifier.height(AppDimens.componentGap))
            // Only the hint's text is centered. The text fills the width minus 24dp on each side,
            // and its extra 12dp bottom padding adds to the gap below.
            Text(
                text = hintText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 12.dp),
                color = textBlack30,
                fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
            // The space under the hint is this 40dp, plus the hint's 12dp, plus the card's 12dp
            // vertical padding, for 64dp in all.
            Spacer(Modifier.height(40.dp))
        }
        // The backdrop is provided only around the layers, so they and their children read the
        // same LayerBackdrop that the card writes into.
        CompositionLocalProvider(localLayerBackdrop provides backdrop) {
            // Passes the state holders rather than their values. The layers can therefore change
            // recording, pause, timing and dialog state that this card also reads and shows.
            BridgeRecordingScreenLayers(
                hintText = hintText,
                elapsedSeconds = elapsedSeconds,
                isRecording = isRecording,
                context = context,
                user = user,
                scope = scope,
                isActive = isActive,
                isSaving = isSaving,
                statusMessage = statusMessage,
                isPaused = isPaused,
                selectedDeviceId = selectedDeviceId,
                showDialog = showDialog,
                startTimeMillis = startTimeMillis,
                windowStartMillis = windowStartMillis,
                windowEndMillis = windowEndMillis,
                tickOffset = tickOffset,
                lastError = lastError,
                pendingAction = pendingAction
            )
        }
    }
}
