/*
 * Lets composables anywhere below a host register overlays that the host draws above its own
 * content, each overlay seeing a captured backdrop of everything drawn beneath it. GlassOverlay
 * adds an entry to the host state while it stays in composition. GlassOverlayHost provides that
 * state through a composition local and renders the entries. RenderOverlaysChained recurses so
 * that each overlay's layer becomes the backdrop of the next one.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop

internal val LocalGlassOverlayHost: ProvidableCompositionLocal<GlassOverlayHostState?> =
    staticCompositionLocalOf { null }

@Composable
fun GlassOverlay(
    content: @Composable (Backdrop) -> Unit,
): Boolean {
    // Returns false when no host is above, so the caller knows nothing was registered.
    val host = LocalGlassOverlayHost.current ?: return false
    // The entry survives recomposition and only its content is replaced, so the host draws the
    // newest lambda without registering again.
    val entry = remember { GlassOverlayEntry() }.also { it.content = content }
    // Registration happens once per host and entry pair; leaving composition removes it.
    DisposableEffect(host, entry) {
        host.add(entry)
        onDispose { host.remove(entry) }
    }
    return true
}

@Composable
fun GlassOverlayHost(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val state = remember { GlassOverlayHostState() }
    CompositionLocalProvider(
        LocalGlassOverlayHost provides state,
    ) {
        val entries = state.entries
        val hasOverlays = entries.isNotEmpty()
        val backdrop: LayerBackdrop = rememberLayerBackdrop { drawContent() }
        Box(modifier = modifier.fillMaxSize()) {
            // Content is recorded into the backdrop layer only while at least one overlay exists.
            Box(
                Modifier
                    .fillMaxSize()
                    .then(if (hasOverlays) Modifier.layerBackdrop(backdrop) else Modifier)
            ) {
                content()
            }
            if (hasOverlays) {
                RenderOverlaysChained(entries, backdrop)
            }
        }
    }
}

/**
 * Renders the first overlay on top of [backdrop] and records it into a new layer
 * that serves as the backdrop for the remaining overlays.
 */
@Composable
private fun RenderOverlaysChained(
    list: List<GlassOverlayEntry>,
    backdrop: Backdrop,
) {
    if (list.isEmpty()) return
    val head = list.first()
    // With entries A, B and C, A draws over the content, B over content plus A, and C over all
    // three.
    val tail = list.drop(1)
    val content = head.content
    // Keying by the entry keeps each remembered layer bound to its entry when earlier entries are
    // removed.
    key(head) {
        val nextBackdrop = rememberLayerBackdrop { drawContent() }
        Box(modifier = Modifier.fillMaxSize()) {
            // The last overlay records no layer, since nothing draws above it.
            Box(
                Modifier
                    .fillMaxSize()
                    .then(if (tail.isNotEmpty()) Modifier.layerBackdrop(nextBackdrop) else Modifier)
            ) {
                if (content != null) {
                    CompositionLocalProvider(
                        LocalLayerBackdrop provides backdrop,
                    ) {
                        content(backdrop)
                    }
                }
            }
            if (tail.isNotEmpty()) {
                RenderOverlaysChained(tail, nextBackdrop)
            }
        }
    }
}
