/*
 * Shows every assistant voice language as a card whose subtitle is that language's current locale,
 * and opens a floating locale picker anchored to the tapped card. The locale shown comes from the
 * overrides flow in AssistantPrefs, passed through the catalog's effectiveLocale, and falls back
 * to the entry's defaultLocale when that returns null. Each card records its window bounds in
 * rowBounds during layout, and the popup reads them to place itself. The single pickingLangId
 * state opens and closes the popup. Picking a locale saves it through PersonalConfigHelper and
 * then clears that state.
 */
package com.example.dymestyandroid.ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.assistant.AssistantVoiceLocaleCatalog
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.GlassOverlay
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun AssistantVoiceSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow is created once and kept across recompositions; until it first emits, the empty
    // initial map is passed to effectiveLocale, so rows can fall back to defaultLocale.
    val overridesFlow = remember { AssistantPrefs.observeVoiceLocaleOverrides(context) }
    val overrides by overridesFlow.collectAsState(initial = emptyMap())
    val languages = remember { AssistantVoiceLocaleCatalog.languagesForUi() }
    // A null value means no popup; setting a language id here is the only way the picker opens.
    var pickingLangId by remember { mutableStateOf<String?>(null) }
    // If the catalog returns no entry for the chosen id, pickingEntry stays null and no popup is
    // drawn even though pickingLangId is set.
    val pickingEntry = pickingLangId?.let { AssistantVoiceLocaleCatalog.entry(it) }
    // A snapshot state map, so the popup recomposes and repositions when a card's bounds are
    // written after layout.
    val rowBounds = remember { mutableStateMapOf<String, Rect>() }

    PageScaffold(
        title = stringResource(R.string.assistant_voice_settings),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = pageContentHorizontalPadding)
                .padding(top = pageContentTopSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            languages.forEach { entry ->
                val currentLocale = AssistantVoiceLocaleCatalog.effectiveLocale(entry.id, overrides)
                    ?: entry.defaultLocale
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { coords ->
                            rowBounds[entry.id] = coords.boundsInWindow()
                        }
                ) {
                    // Both texts are looked up by resource name, so a language or locale without a
                    // matching string shows its raw id or tag instead.
                    NavigationListItem(
                        title = resolveVoiceString(
                            context,
                            AssistantVoiceLocaleCatalog.languageStringResourceName(entry.id),
                            entry.id
                        ),
                        subtitle = resolveVoiceString(
                            context,
                            AssistantVoiceLocaleCatalog.localeStringResourceName(currentLocale),
                            currentLocale
                        ),
                        onClick = { pickingLangId = entry.id }
                    )
                }
                Spacer(Modifier.height(AppDimens.listRowGap))
            }
        }
    }

    val currentEntry = pickingEntry
    if (currentEntry != null) {
        val currentLocaleTag = AssistantVoiceLocaleCatalog.effectiveLocale(currentEntry.id, overrides)
            ?: currentEntry.defaultLocale
        // Rect.Zero stands in when the card has not been measured yet, which pins the popup to the
        // top-left placement path below.
        val anchorRect = rowBounds[currentEntry.id] ?: Rect.Zero
        GlassOverlay {
            // Registered inside the overlay, so Back closes only the popup while it is shown,
            // rather than leaving the screen.
            BackHandler {
                pickingLangId = null
            }
            val density = LocalDensity.current
            // Despite its name, this 48dp margin only limits vertical placement below; horizontal
            // placement clamps to the screen edges with no margin.
            val horizontalMarginPx = with(density) { 48.dp.roundToPx() }
            // Keyed on the entry id, so opening another language resets the size to zero and the
            // first frame uses the fallback placement until onSizeChanged reports the real size.
            var popupSize by remember(currentEntry.id) { mutableStateOf(IntSize.Zero) }
            val dismissInteractionSource = remember { MutableInteractionSource() }
            // A full-size transparent layer with no ripple; any tap that reaches it dismisses the
            // picker.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = dismissInteractionSource,
                        indication = null,
                        onClick = { pickingLangId = null }
                    )
            ) {
                val screenWidthPx = constraints.maxWidth
                val screenHeightPx = constraints.maxHeight
                // Leaves 96dp of the available height free but never drops below 120dp: a 600dp
                // area gives 504dp, while a 200dp area gives 120dp rather than 104dp.
                val popupMaxHeight = (maxHeight - 96.dp).coerceAtLeast(120.dp)
                val resolvedPopupWidth = popupSize.width

                val resolvedPopupHeight = popupSize.height

                // The popup first tries to share the card's right edge, then its left edge, and
                // otherwise clamps into the screen. Example: width 1080px, popup 400px, anchor
                // right 1040 gives 640, which lies within 0..680 and is used.
                val targetX = if (resolvedPopupWidth > 0) {
                    val alignedRight = anchorRect.right.roundToInt() - resolvedPopupWidth
                    when {
                        alignedRight in 0..(screenWidthPx - resolvedPopupWidth) -> alignedRight
                        anchorRect.left.roundToInt() in 0..(screenWidthPx - resolvedPopupWidth) -> anchorRect.left.roundToInt()
                        else -> alignedRight.coerceIn(0, (screenWidthPx - resolvedPopupWidth).coerceAtLeast(0))
                    }
                } else {
                    // Before the width is known, the popup starts at the card's left edge so it
                    // has a place to measure.
                    anchorRect.left.roundToInt().coerceAtLeast(0)
                }

                // Below the card is preferred, then above, and each choice must stay the margin
                // away from both screen edges. Example: height 2000px, margin 144px, popup 600px,
                // anchor 1300..1500. Below ends at 2100 > 1856 and fails; above starts at 700 and
                // ends at 1300, so 700 is used.
                val targetY = if (resolvedPopupHeight > 0) {
                    val belowY = anchorRect.bottom.roundToInt()
                    val aboveY = anchorRect.top.roundToInt() - resolvedPopupHeight
                    when {
                        belowY >= horizontalMarginPx && belowY + resolvedPopupHeight <= screenHeightPx - horizontalMarginPx -> belowY
                        aboveY >= horizontalMarginPx && aboveY + resolvedPopupHeight <= screenHeightPx - horizontalMarginPx -> aboveY
                        else -> belowY.coerceIn(
                            horizontalMarginPx,
                            (screenHeightPx - resolvedPopupHeight - horizontalMarginPx).coerceAtLeast(horizontalMarginPx)
                        )
                    }
                } else {
                    // Before the height is known, the popup goes just below the card but no higher
                    // than the margin.
                    anchorRect.bottom.roundToInt().coerceAtLeast(horizontalMarginPx)
                }

                // The offset is read at layout time, and onSizeChanged feeds the measured size
                // back into popupSize, so the popup is placed once by the fallback and again with
                // its real size. The empty clickable takes taps on the popup so they never reach
                // the dismiss layer behind it.
                LiquidGlassSurface(
                    modifier = Modifier
                        .offset { IntOffset(targetX, targetY) }
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 180.dp)
                        .heightIn(max = popupMaxHeight)
                        .onSizeChanged { popupSize = it }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {}
                        ),
                    cornerRadius = 12.dp
                ) {
                    // Max intrinsic width makes the popup as wide as its widest locale label, at
                    // least 180dp; longer lists scroll inside the capped height.
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The match ignores case, so a tag stored with different casing still
                        // shows as selected.
                        currentEntry.locales.forEach { localeTag ->
                            val isSelected = localeTag.equals(currentLocaleTag, ignoreCase = true)
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = resolveVoiceString(
                                            context,
                                            AssistantVoiceLocaleCatalog.localeStringResourceName(localeTag),
                                            localeTag
                                        ),
                                        color = if (isSelected) primaryBlue else textPrimary,
                                        fontWeight = FontWeight.Normal
                                    )
                                },
                                onClick = {
                                    scope.launch {
                                        // The popup is cleared only after this save call returns,
                                        // inside the screen's coroutine scope.
                                        PersonalConfigHelper.updateVoiceLocaleAndSave(context, currentEntry.id, localeTag)
                                        pickingLangId = null
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 通过字符串资源名动态取文案，找不到时退化为原始 key。 */
@SuppressLint("DiscouragedApi")
private fun resolveVoiceString(context: Context, resName: String, fallback: String): String {
    // The lookup is made by name at run time on every recomposition that needs the text, and it
    // returns 0 when the app package has no string with that name.
    val id = context.resources.getIdentifier(resName, "string", context.packageName)
    return if (id != 0) context.getString(id) else fallback
}
