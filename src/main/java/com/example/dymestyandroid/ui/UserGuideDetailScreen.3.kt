/*
 * Kept out of the build (out-of-build.txt): a second CenterState (same signature as the one built in
 * UserGuideDetailScreen.kt) and a floating close button of another version of the guide detail
 * screen. Nothing calls UserGuideDetailFloatingClose, and HeaderPillIconButton/HeaderGlyphCross
 * exist in no file.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuidePresentation
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.theme.UserGuideColors
import com.example.dymestyandroid.ui.viewmodel.UserGuideDetailViewModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.support.UserGuideArticleBlock
import com.example.dymestyandroid.support.UserGuideDetailUi
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.coerceAtLeast
import com.example.dymestyandroid.support.UserGuideStepUi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import com.example.dymestyandroid.ui.theme.AppDimens
import kotlin.collections.getOrNull
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.draw.shadow
import com.example.dymestyandroid.support.UserGuideMediaUi
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.support.UserGuideActionUi
import com.example.dymestyandroid.support.UserGuideOpenAction
import com.example.dymestyandroid.support.UserGuideOpenUrlParser
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.material3.RichText
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.dymestyandroid.support.UserGuidePageCache
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import timber.log.Timber

@Composable
private fun CenterState(
    text: String,
    color: Color,
) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Small floating close on the guide detail screen, drawn with [HeaderPillIconButton].
 */
@Composable
private fun UserGuideDetailFloatingClose(onClick: () -> Unit) {
    HeaderPillIconButton(
        diameter = UserGuideColors.floatingCloseDiameter,
        containerColor = UserGuideColors.accent,
        ring = UserGuideColors.accentBright,
        onClick = onClick,
    ) {
        // The cross uses the screen background color so it stands out against the accent fill.
        HeaderGlyphCross(color = UserGuideColors.screenBackground)
    }
}

