/*
 * Supplies the hosting ComponentActivity, found by unwrapping LocalContext, as the activity,
 * activity result registry, back dispatcher, lifecycle and view model store owner. Everything
 * inside content therefore resolves all of these owners to that one activity. The popup variant
 * adds no providers and only runs its content.
 */
package com.example.dymestyandroid.locale

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

@Composable
fun AppLocaleProvider(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // The lookup reruns only when the context changes. Composing under a context with no
    // ComponentActivity in its wrapper chain throws IllegalStateException.
    val activity = remember(ctx) { ctx.findComponentActivity() ?: error("AppLocaleProvider requires Activity context") }
    CompositionLocalProvider(
        LocalActivity provides activity,
        LocalActivityResultRegistryOwner provides activity,
        LocalOnBackPressedDispatcherOwner provides activity,
        LocalLifecycleOwner provides activity,
        LocalViewModelStoreOwner provides activity,
    ) {
        content()
    }
}

@Composable
fun ProvideAppLocaleForPopup(content: @Composable () -> Unit) {
    content()
}
