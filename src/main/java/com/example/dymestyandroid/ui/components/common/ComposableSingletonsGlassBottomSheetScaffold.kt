/*
 * Holds one shared composable lambda with a BoxScope receiver. It is built once, records source
 * information, and asks the composer whether to run. When it runs, it only brackets an empty body
 * with trace events while tracing is active; otherwise it skips to the end of its group.
 */
@file:OptIn(InternalComposeApi::class)

package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

object ComposableSingletonsGlassBottomSheetScaffoldKt {
    /**
     * The key given to composableLambdaInstance is also the one reported to traceEventStart. The
     * BoxScope receiver is never read.
     */
    internal val `lambda$_1231901626`: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
        -1231901626, false
    ) { scope: BoxScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:GlassBottomSheetScaffold.kt#lnfcqq")
        // The mask is 0x11, which is 17. For example, changed = 16 gives 16 and 17 = 16, so the
        // body is skipped and skipToGroupEnd runs, while changed = 0 gives 0 and the body runs.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1231901626, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$GlassBottomSheetScaffoldKt.lambda\$-1231901626.<anonymous> (GlassBottomSheetScaffold.kt:139)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function3<BoxScope, Composer, Int, Unit>
}
