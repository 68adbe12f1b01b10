/*
 * Builds glass dialogs: a full-screen dimmed scrim that can dismiss on tap, with a centered glass
 * card that holds the caller's content in a padded column. It also provides a matching title and
 * buttons. GlassDialogScaffold first passes the body to GlassOverlay and reads back a Boolean.
 * Only when that result is false does it open a native Dialog, which draws the same scrim-and-card
 * layout itself. Both paths send every dismissal through onDismissRequest, gated by the
 * DialogProperties flags. The buttons share one capsule style, and GlassDialogButtonRow picks a
 * one- or two-button layout.
 */
package com.example.dymestyandroid.ui.components.common

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.color7B7B7B
import com.example.dymestyandroid.ui.theme.glassDialogScrim
import com.example.dymestyandroid.ui.theme.glassThemeColor
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

/**
 * Scrim colour shared by both paths. The overlay path scales its alpha by the fade-in progress,
 * while the fallback draws it unchanged.
 */
val GlassDialogScrimColor: Color = glassDialogScrim
@get:JvmName("glassDialogScrimColor")
val glassDialogScrimColor: Color = GlassDialogScrimColor

/**
 * Standard scaffold for all glass dialogs. When the global glass overlay is available,
 * renders a full-screen glass scrim + centered card inside it.
 * Otherwise falls back to a native Compose [Dialog].
 */
@Composable
fun GlassDialogScaffold(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    content: @Composable ColumnScope.() -> Unit
) {
    // GlassOverlay's lambda receives a Backdrop, and its Boolean return value is what selects
    // between the two paths.
    val overlayShown = GlassOverlay { backdrop ->
        GlassDialogOverlayBody(backdrop, onDismissRequest, properties, content)
    }

    // Only a false result leads to the native Dialog, so the caller never picks a path by hand.
    if (!overlayShown) {
        GlassDialogScaffoldFallbackDialog(onDismissRequest, properties, content)
    }
}

/**
 * Overlay version of the dialog: a scrim and a card that fade and grow in over 180 ms when it
 * first enters composition.
 */
@Composable
private fun GlassDialogOverlayBody(
    backdrop: Backdrop,
    onDismissRequest: () -> Unit,
    properties: DialogProperties,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back presses are always consumed while the overlay is shown
    BackHandler(enabled = true) {
        // When dismissOnBackPress is false, the consumed press does nothing, so the dialog then
        // closes only through a scrim tap or the caller.
        if (properties.dismissOnBackPress) {
            onDismissRequest()
        }
    }

    // Starts false so the first frame uses the hidden targets. It is remembered, so it stays true
    // across recompositions and resets only when this body leaves composition and comes back.
    val visible = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition; flipping the flag here is what
    // starts both animations.
    LaunchedEffect(Unit) { visible.value = true }

    // The card grows from 0.92 to 1.0. The tween uses its default easing, so at 90 ms the scale is
    // not exactly halfway at 0.96.
    val cardScale by animateFloatAsState(
        targetValue = if (visible.value) 1f else 0.92f,
        animationSpec = tween(durationMillis = 180),
        label = "glassDialogScale"
    )
    // This progress multiplies the colour's own alpha. For example, a colour alpha of 0.4 at
    // progress 0.5 gives 0.2.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "glassDialogScrim"
    )

    Box(Modifier.fillMaxSize()) {
        // The full-screen scrim sits below the card, so only taps outside the card reach it.
        // Setting indication to null removes the ripple across the whole screen.
        Box(
            Modifier
                .fillMaxSize()
                .background(GlassDialogScrimColor.copy(alpha = GlassDialogScrimColor.alpha * scrimAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        if (properties.dismissOnClickOutside) {
                            onDismissRequest()
                        }
                    }
                )
        )

        // The card is 78% of the screen width, and the system-bar and IME padding keep it clear of
        // the bars and the keyboard. Scale is applied last, around the card's centre.
        Box(
            Modifier
                .fillMaxWidth(0.78f)
                .systemBarsPadding()
                .imePadding()
                .align(Alignment.Center)
                .scale(cardScale),
            contentAlignment = Alignment.Center
        ) {
            // The empty clickable consumes taps on the card, so they never fall through to the
            // scrim behind it and dismiss the dialog.
            LiquidGlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                cornerRadius = AppDimens.dialogCorner
            ) {
                // Caller content receives ColumnScope. It is stacked from the top, centred
                // horizontally, and padded using the shared dialog dimensions.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = AppDimens.dialogPaddingHorizontal,
                            top = AppDimens.dialogPaddingTop,
                            end = AppDimens.dialogPaddingHorizontal,
                            bottom = AppDimens.dialogPaddingBottom
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = content
                )
            }
        }
    }
}

/**
 * Native-Dialog version with the same layout. It has no enter animation, and its scrim is drawn at
 * full colour alpha.
 */
@Composable
private fun GlassDialogScaffoldFallbackDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        val view = LocalView.current
        // Makes the dialog window transparent, undimmed and full-size. This way the Compose scrim
        // is the only dimming, and the layout can fill the screen.
        DisposableEffect(Unit) {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.Transparent.toArgb()))
                setDimAmount(0f)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            onDispose { }
        }

        // Creates a layer backdrop whose draw lambda draws the recorded content as-is.
        val fallbackBackdrop = rememberLayerBackdrop { drawContent() }

        Box(Modifier.fillMaxSize()) {
            // This scrim is the layer marked as the backdrop source, so the backdrop records the
            // scrim drawn inside the dialog window.
            Box(
                Modifier
                    .fillMaxSize()
                    .layerBackdrop(fallbackBackdrop)
                    .background(GlassDialogScrimColor)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            if (properties.dismissOnClickOutside) {
                                onDismissRequest()
                            }
                        }
                    )
            )

            // The fallback backdrop is provided through localLayerBackdrop only around the card,
            // so anything inside the card that reads that local gets the dialog's own backdrop.
            CompositionLocalProvider(localLayerBackdrop provides fallbackBackdrop) {
                Box(
                    Modifier
                        .fillMaxWidth(0.78f)
                        .systemBarsPadding()
                        .imePadding()
                        .align(Alignment.Center),
                    contentAlignment = Alignment.Center
                ) {
                    LiquidGlassSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {}
                            ),
                        cornerRadius = AppDimens.dialogCorner
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = AppDimens.dialogPaddingHorizontal,
                                    top = AppDimens.dialogPaddingTop,
                                    end = AppDimens.dialogPaddingHorizontal,
                                    bottom = AppDimens.dialogPaddingBottom
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                            content = content
                        )
                    }
                }
            }
        }
    }
}

/**
 * A full-width capsule of fixed dialog-button height with blue text. It grows to 1.04 scale while
 * pressed.
 */
@Composable
fun GlassPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    solidBackground: Boolean = false
) {
    // A single interaction source feeds both pressScale and clickable, so press state from the
    // click drives the scale.
    val btnInteraction = remember { MutableInteractionSource() }
    GlassCapsule(
        modifier = modifier
            .fillMaxWidth()
            .height(AppDimens.dialogButtonHeight)
            .pressScale(btnInteraction, pressedScale = 1.04f)
            .clickable(
                interactionSource = btnInteraction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        height = AppDimens.dialogButtonHeight,
        tint = HomeLiquidGlassParams.defaultTint
    ) {
        Text(
            text = text,
            color = primaryBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Same capsule, size, press scale and tint as the primary button; only the text colour differs.
 */
@Composable
fun GlassSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val btnInteraction = remember { MutableInteractionSource() }
    GlassCapsule(
        modifier = modifier
            .fillMaxWidth()
            .height(AppDimens.dialogButtonHeight)
            .pressScale(btnInteraction, pressedScale = 1.04f)
            .clickable(
                interactionSource = btnInteraction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        height = AppDimens.dialogButtonHeight,
        tint = HomeLiquidGlassParams.defaultTint
    ) {
        Text(
            text = text,
            color = color7B7B7B,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Standard button row for glass dialogs.
 * If [dismissText] and [onDismiss] are provided, renders two equal-width buttons side by side.
 * Otherwise renders a single full-width confirm button.
 */
@Composable
fun GlassDialogButtonRow(
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null
) {
    // Both values must be non-null for two buttons. If only one is given, the row falls back to a
    // single primary button and the other is ignored.
    if (dismissText != null && onDismiss != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
            verticalAlignment = Alignment.Top
        ) {
            // The secondary button goes first (the start side) and the primary button last. Each
            // weight(1f) takes an equal share of what remains after buttonGap; for example, a 300
            // dp row with a 12 dp gap gives each button 144 dp.
            GlassSecondaryButton(
                text = dismissText,
                onClick = onDismiss,
                modifier = Modifier.weight(1f)
            )
            GlassPrimaryButton(
                text = confirmText,
                onClick = onConfirm,
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        // With no modifier passed, the button's own fillMaxWidth makes it span the whole row.
        GlassPrimaryButton(text = confirmText, onClick = onConfirm)
    }
}

/**
 * Standard dialog title style for glass dialogs.
 */
@Composable
fun GlassDialogTitle(
    text: String,
    color: Color = glassThemeColor
) {
    // Centred 18 sp title, coloured glassThemeColor unless the caller overrides it.
    Text(
        text = text,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center
    )
    // The title adds its own gap below itself, so content that follows directly is already spaced
    // by componentGap.
    Spacer(Modifier.height(AppDimens.componentGap))
}
