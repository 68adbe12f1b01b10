/*
 * Holds seven shared composable lambdas, each built once by composableLambdaInstance when the
 * object is initialized, so every use gets the same instance. Six take a Composer and an Int, and
 * one also takes a RowScope receiver. Every body follows one path: record source information, ask
 * the composer whether it must run, and if it must, wrap an empty body in trace start and end
 * events while tracing is active. Otherwise it skips to the end of its group. None of them emits
 * any UI, so each fills a slot with nothing.
 */
@file:OptIn(InternalComposeApi::class)

package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Stateless holder: its only fields are the lambda instances below, and no code here changes them.
 */
object ComposableSingletonsAppScaffoldKt {
    /**
     * The integer given to composableLambdaInstance is this lambda's key, and the same number is
     * passed to traceEventStart so trace output can be matched to this instance.
     */
    internal val `lambda$_843212748`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -843212748,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        // The test is true unless the low two bits of changed equal 2. For example, changed = 2
        // gives 2 and 3 = 2, so the body is skipped, while changed = 0 gives 0 and it runs. Bit 0
        // of changed is passed as the second argument.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            // The start and end events are each guarded by isTraceInProgress, so when tracing is
            // off no trace call is made at all.
            if (isTraceInProgress()) {
                traceEventStart(
                    -843212748, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-843212748.<anonymous> (AppScaffold.kt:32)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached when shouldExecute returns false. skipToGroupEnd moves the composer past
            // this lambda's group, so the group stays balanced even though the body did not run.
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Same structure as the first lambda, with its own key used both for the instance and for the
     * trace event.
     */
    internal val `lambda$_1373449895`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1373449895,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1373449895, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-1373449895.<anonymous> (AppScaffold.kt:75)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Takes a RowScope receiver ahead of the composer, so its type is Function3. The receiver is
     * never read in the body.
     */
    internal val `lambda$_2015700739`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2015700739, false
    ) { scope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "CN(it):AppScaffold.kt#lnfcqq")
        // The mask 0x11 is 17. With changed = 16 the test gives 16 and 17 = 16, so the body is
        // skipped; with changed = 1 it gives 1 and the body runs.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2015700739, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-2015700739.<anonymous> (AppScaffold.kt:73)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Another empty two-argument lambda, with its own key.
     */
    internal val `lambda$_2121955548`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2121955548,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2121955548, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-2121955548.<anonymous> (AppScaffold.kt:31)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Another empty two-argument lambda, with its own key.
     */
    internal val `lambda$_589128172`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -589128172,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -589128172, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-589128172.<anonymous> (AppScaffold.kt:33)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Another empty two-argument lambda, with its own key.
     */
    internal val `lambda$_795299784`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -795299784,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -795299784, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-795299784.<anonymous> (AppScaffold.kt:74)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Another empty two-argument lambda, with its own key.
     */
    internal val `lambda$_805078733`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -805078733,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:AppScaffold.kt#lnfcqq")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -805078733, changed, -1,
                    "com.example.dymestyandroid.ui.components.common.ComposableSingletons\$AppScaffoldKt.lambda\$-805078733.<anonymous> (AppScaffold.kt:34)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function2<Composer, Int, Unit>
}
