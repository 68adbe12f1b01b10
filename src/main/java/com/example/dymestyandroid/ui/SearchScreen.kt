/*
 * Renders a how-to-connect page with four numbered step cards, each showing a title, a description
 * and a looping auto-playing clip, followed by a button that opens the system Bluetooth settings.
 * The step data is built from string and raw resources and fed to a lazy column, where each item
 * composes StepSection and then AutoPlayVideo inside a StepCard. Each AutoPlayVideo owns one
 * ExoPlayer for as long as it stays in composition. That player's size callback drives the height
 * of the card's video box, and the player is released when the item leaves.
 */
package com.example.dymestyandroid.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.TrackPageEnterLeave
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlueDark

@Composable
fun SearchScreen(navController: NavHostController) {
    val context = LocalContext.current
    TrackPageEnterLeave(context, "app", "SearchViewController")

    // The list is rebuilt on every recomposition. The index string becomes the round badge text,
    // and the raw resource id is handed unchanged to AutoPlayVideo.
    val steps = listOf(
        StepItem(
            "1",
            stringResource(R.string.connect_step1_title),
            stringResource(R.string.connect_step1_desc),
            R.raw.video0
        ),
        StepItem(
            "2",
            stringResource(R.string.connect_step2_title),
            stringResource(R.string.connect_step2_desc),
            R.raw.video1
        ),
        StepItem(
            "3",
            stringResource(R.string.connect_step3_title),
            stringResource(R.string.connect_step3_desc),
            R.raw.video2
        ),
        StepItem(
            "4",
            stringResource(R.string.connect_step4_title),
            stringResource(R.string.connect_step4_desc),
            R.raw.video3
        ),
    )

    PageScaffold(
        title = stringResource(R.string.connect_how_to_title),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->

        val navPadding = WindowInsets.navigationBars.asPaddingValues()
        // The navigation bar inset is not put into the column's bottom content padding, which
        // stays 0. It is added to the trailing spacer instead, so the last item scrolls clear of
        // the bar.
        val navBottom = navPadding.calculateBottomPadding()

        AppLazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            contentPadding = PaddingValues(
                start = pageContentHorizontalPadding,
                end = pageContentHorizontalPadding,
                top = pageContentTopSpacing,
                bottom = 0.dp,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Items are keyed by their localized title, so the four titles must differ. Duplicate
            // keys make the lazy list throw at runtime.
            items(steps, key = { it.title }) { step ->
                StepCard(Modifier.padding(bottom = 12.dp)) {
                    StepSection(
                        index = step.index,
                        title = step.title,
                        desc = step.desc
                    )
                    // With cropToFill true, the PlayerView uses RESIZE_MODE_ZOOM. The video fills
                    // the rounded box and any overflow is cropped.
                    AutoPlayVideo(videoRes = step.video, cropToFill = true)
                }
            }

            item {
                Spacer(Modifier.height(4.dp))
                val bluetoothSettingsText = stringResource(R.string.connect_bluetooth_settings)
                GlassPrimaryButton(
                    text = bluetoothSettingsText,
                    onClick = {
                        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                            // NEW_TASK lets startActivity succeed even when the context is not an
                            // Activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The bottom gap is the system inset plus the page padding. For example, a 48dp
                // navigation bar with 16dp padding gives a 64dp spacer.
                Spacer(Modifier.height(navBottom + pageContentBottomPadding))
            }
        }
    }
}

@Composable
private fun StepCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card fills the width and runs content in a column scope. That is why the header row, the
    // description and the video stack vertically.
    AppCard(
        modifier = modifier.fillMaxWidth(),
        containerColor = cardBackground,
    ) {
        content()
    }
}

@Composable
private fun StepSection(
    index: String,
    title: String,
    desc: String
) {
    // The bottom padding is 0 because a 4dp spacer follows the row directly.
    Row(
        modifier = Modifier.padding(
            start = 16.dp,
            end = 16.dp,
            top = 16.dp,
            bottom = 0.dp
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 16dp corner radius on a 24dp box exceeds half its side, so the corners are scaled down
        // and the badge draws as a circle.
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(primaryBlueDark, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = index,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal
        )
    }

    // These are emitted into the caller's column, not wrapped in a container of their own. They
    // stack under the row only because StepCard supplies a column scope.
    Spacer(Modifier.height(4.dp))
    Text(
        text = desc,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Color.Black.copy(alpha = 0.6f),
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun AutoPlayVideo(
    videoRes: Int,
    cropToFill: Boolean = true,
    cornerRadius: Dp = 12.dp
) {
    val ctx = LocalContext.current
    // Until the player reports a usable size, hasSize is false and the box keeps a fixed 200dp
    // height. The 1.0 ratio is unused until then.
    var aspectRatio by remember { mutableStateOf(1.0f) }
    var hasSize by remember { mutableStateOf(false) }

    // Keyed on videoRes, so one player is built per resource. prepare and playWhenReady start
    // looping playback as soon as the composable enters composition.
    val player = remember(videoRes) {
        ExoPlayer.Builder(ctx).build().apply {
            val uri = RawResourceDataSource.buildRawResourceUri(videoRes)
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
            playWhenReady = true
        }
    }

    // Keyed on the same player object. If videoRes changes, the old listener is removed and the
    // old player released before the effect attaches to the new one. Leaving composition releases
    // the player as well.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Width is multiplied by the pixel aspect ratio so non-square pixels give the
                // displayed shape. For example, 1920×1080 with ratio 1.0 gives about 1.78.
                val w = videoSize.width * videoSize.pixelWidthHeightRatio
                val h = videoSize.height.toFloat()
                // Reports with a zero dimension, such as an unknown size, are ignored so the box
                // keeps its last layout.
                if (w > 0f && h > 0f) {
                    // Keep the ratio within sane bounds for extreme video sizes
                    var ar = w / h
                    // The ratio is clamped to the range 0.2 to 4. A 100×1000 clip gives 0.1, which
                    // becomes 0.2, so the box is five times taller than wide.
                    if (ar < 0.2f) ar = 0.2f
                    if (ar > 4f) ar = 4f
                    // Writing these state values recomposes the Box and switches it from the 200dp
                    // height to the aspect-ratio modifier.
                    aspectRatio = ar
                    hasSize = true
                }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    val radius = RoundedCornerShape(cornerRadius)

    // Padding comes before aspectRatio, so the ratio applies to the width inside the 16dp margins.
    // Clip comes before background, so the black fill gets the rounded corners too.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
            .then(
                if (hasSize) Modifier.aspectRatio(aspectRatio)
                else Modifier.height(200.dp)
            )
            .clip(radius)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs once per view instance and binds the player captured at that time. The
        // controller UI is turned off so the clip plays without controls.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    this.player = player
                    useController = false
                    resizeMode = if (cropToFill)
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // MATCH_PARENT on both axes makes the PlayerView take the whole clipped box.
                    // This works together with the fillMaxSize modifier.
                    setLayoutParams(
                        android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
