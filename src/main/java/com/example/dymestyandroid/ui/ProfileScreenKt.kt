/*
 * Lays out the edit profile screen body with Jetpack Compose. An outer column fills the scaffold
 * content area. It holds a weighted scrolling region with a scrollbar and, when showGoHome is
 * true, a full-width button below it. EditProfileScreen_lambda_24 receives the scaffold padding
 * and creates one ScrollState. That state goes to WithVerticalScrollbar and, through
 * EditProfileScreen_lambda_24_0_0, to the inner column's verticalScroll, so the bar and the
 * content share one position. The inner column stacks an email card, a second card built by
 * EditProfileScreen_lambda_24_0_0_0_1, and a hint line, separated by spacers.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.WindowInsetsPadding_androidKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppScaffoldKt
import com.example.dymestyandroid.ui.components.common.VerticalScrollbarKt
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.ColorKt
import com.example.dymestyandroid.ui.viewmodel.EditProfileViewModel

// Builds the scrollable body of the edit profile screen and its
// go-to-home button.

private fun EditProfileScreen_lambda_24(
    showGoHome: Boolean,
    isSaving: Boolean,
    controller: NavHostController,
    isValid: State<Boolean>,
    model: EditProfileViewModel,
    profile: ProfileUi,
    entry: NavBackStackEntry?,
    fieldState1: MutableState<String>,
    fieldState2: MutableState<String>,
    fieldState3: MutableState<String>,
    list: List<Any>,
    pad: PaddingValues,
    composer: Composer,
    changed: Int,
): Unit {
    var i = changed
    ComposerKt.sourceInformation(composer, "CN(pad)474@15988L12241:ProfileScreen.kt#bnmgq5")
    // Bits in mask 6 describe pad. When they are 0, the composer is asked whether pad differs from
    // the last composition, and the slot becomes 4 if it changed or 2 if it did not.
    if ((i and 6) == 0) {
        i = i or (if (composer.changed(pad)) 4 else 2)
    }
    // enabled starts true and is only cleared inside the showGoHome branch, so it matters only
    // when the button is drawn.
    var enabled = true
    // The body may be skipped only when the masked flags equal 18. For changed = 16 with pad
    // unchanged, i becomes 18 and 18 and 0x13 is 18, so the composer can jump to the group end.
    // With changed = 0, the mask yields 2 or 0, so the body always runs.
    if (composer.shouldExecute((i and 0x13) != 18, i and 1)) {
        // Trace events are recorded only while a system trace is active, and the start here is
        // paired with the end check after the column closes.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1520131892,
                i,
                -1,
                "com.example.dymestyandroid.ui.EditProfileScreen.<anonymous> (ProfileScreen.kt:474)",
            )
        }
        // padding(pad) applies the scaffold insets first and fillMaxSize takes the space that
        // remains. navigationBarsPadding then keeps the column, including the bottom button, clear
        // of the navigation bar.
        val modifier = WindowInsetsPadding_androidKt.navigationBarsPadding(
            SizeKt.fillMaxSize(PaddingKt.padding(Modifier, pad))
        )
        ComposerKt.sourceInformationMarkerStart(
            composer,
            1341605231,
            "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
        )
        // Top arrangement and Start alignment give the plain column stacking, and the layout node
        // uses this policy to measure its children.
        val policy = ColumnKt.columnMeasurePolicy(
            Arrangement.Top,
            Alignment.Start,
            composer,
            0,
        )
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1159599143,
            "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh",
        )
        // The composite key hash, the current composition locals and the materialized modifier are
        // read from this call site's position in the composition and are then handed to the node.
        val hashCode =
            ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp",
        )
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        // On first composition (inserting), a new layout node is created from
        // ComposeUiNode.Constructor. On recomposition, the node already at this position is
        // reused, so this spot must emit exactly one node every time.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val composer1 = Updater.constructor_impl(composer)
        // Updater.set pushes the measure policy, the locals and the modifier to the node only when
        // the node is new or the value differs from the stored one. init sets the key hash only at
        // creation.
        Updater.set_impl_2(composer1, policy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        Updater.init_impl_2(composer1, hashCode, ComposeUiNode.SetCompositeKeyHash)
        Updater.reconcile_impl(composer1, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl_2(composer1, modifier1, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
        val scope = ColumnScopeInstance
        ComposerKt.sourceInformationMarkerStart(
            composer,
            1527788024,
            "C480@16184L21,485@16357L11472,481@16218L11611:ProfileScreen.kt#bnmgq5",
        )
        // The ScrollState starts at offset 0 and is kept across recompositions. It is shared by
        // the scrollbar and the inner verticalScroll, so both track one scroll position.
        val scrollState = ScrollKt.rememberScrollState(0, composer, 0, 1)
        // weight(1f) gives the scroll area whatever height is left after unweighted children, such
        // as the button, are measured. This keeps the button pinned at the bottom instead of
        // scrolling away.
        val modifier2 = scope.weight(Modifier, 1.0f)
        // The content lambda is remembered under a fixed key, so its identity survives
        // recompositions while the captured state is refreshed. It forwards every input to
        // EditProfileScreen_lambda_24_0_0.
        VerticalScrollbarKt.WithVerticalScrollbar(
            scrollState,
            modifier2,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -1698755503,
                true,
                { given0: BoxScope, given1: Composer, given2: Int ->
                    EditProfileScreen_lambda_24_0_0(
                        scrollState,
                        showGoHome,
                        profile,
                        controller,
                        entry,
                        fieldState1,
                        model,
                        fieldState2,
                        fieldState3,
                        list,
                        given0,
                        given1,
                        given2,
                    )
                },
                composer,
                54,
            ),
            composer,
            3072,
            4,
        )
        // Each branch opens a replace group with its own key. Flipping showGoHome therefore swaps
        // the button's slots as a unit instead of misaligning the groups that follow.
        if (showGoHome) {
            composer.startReplaceGroup(1539048587)
            ComposerKt.sourceInformation(composer, "736@27930L35,738@28072L27,735@27884L321")
            val s = StringResources_androidKt.stringResource(
                R.string.go_to_home,
                composer,
                0,
            )
            // The button is disabled while a save is in progress, or when
            // EditProfileScreen_lambda_3 returns false for isValid.
            if (!EditProfileScreen_lambda_3(isValid) || isSaving) {
                enabled = false
            }
            val modifier3 = Modifier
            val f = 16f
            // 16 dp of padding is applied both horizontally and vertically around the button.
            val modifier4 = PaddingKt.padding_VpY3zN4(
                modifier3,
                Dp.constructor_impl(f),
                Dp.constructor_impl(f),
            )
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1612915535,
                "CC(remember):ProfileScreen.kt#9igjgp",
            )
            // The click callback is rebuilt when any captured input changes. Bitwise or, rather
            // than ||, makes every changed call run each time. Each call consumes a slot, and
            // skipping one would shift the stored values read on later recompositions.
            val invalid3 = composer.changed(showGoHome) or
                composer.changedInstance(controller) or
                composer.changed(isValid) or
                composer.changedInstance(model)
            var o = composer.rememberedValue()
            // Composer.Empty means nothing has been stored at this slot yet, which is the case on
            // first composition.
            if (invalid3 || o == Composer.Empty) {
                o = {
                    EditProfileScreen_saveAndCompleteOrExit(showGoHome, controller, model, isValid)
                }
                composer.updateRememberedValue(o)
            }
            @Suppress("UNCHECKED_CAST")
            val function = o as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            // A click runs EditProfileScreen_saveAndCompleteOrExit with the same four inputs that
            // serve as the remember keys.
            FolderRecordingsComponentsKt.PrimaryFullButton(
                s,
                enabled,
                modifier4,
                function,
                composer,
                384,
                0,
            )
            composer.endReplaceGroup()
        } else {
            // The empty group keeps the slot layout the same shape when no button is shown.
            composer.startReplaceGroup(1539370956)
            composer.endReplaceGroup()
        }
        // The closing calls mirror the openings in reverse order. First come the two content
        // markers, then endNode for the node opened by startReusableNode, then the
        // ReusableComposeNode, Layout and Column markers.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // When skipped, the UI emitted earlier for this group stays as it was.
        composer.skipToGroupEnd()
    }
    return Unit
}

private fun EditProfileScreen_lambda_24_0_0(
    scrollState: ScrollState,
    showGoHome: Boolean,
    profile: ProfileUi,
    controller: NavHostController,
    entry: NavBackStackEntry?,
    fieldState1: MutableState<String>,
    model: EditProfileViewModel,
    fieldState2: MutableState<String>,
    fieldState3: MutableState<String>,
    list: List<Any>,
    withVerticalScrollbar: BoxScope,
    composer: Composer,
    changed: Int,
): Unit {
    var i = changed
    ComposerKt.sourceInformation(composer, "C486@16371L11444:ProfileScreen.kt#bnmgq5")
    // Only this function's own flags are tested. With i = 16, the masked value is 16 and the body
    // may be skipped. Any value with bit 0 set, such as 17, gives 17 and forces the body to run.
    if (composer.shouldExecute((i and 0x11) != 16, i and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1698755503,
                i,
                -1,
                "com.example.dymestyandroid.ui.EditProfileScreen.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:486)",
            )
        }
        // verticalScroll comes before padding in the chain, so the 16 dp horizontal inset, with no
        // vertical inset, lies inside the scrolled content rather than framing it.
        val modifier = PaddingKt.padding_VpY3zN4(
            ScrollKt.verticalScroll(
                SizeKt.fillMaxSize(Modifier),
                scrollState,
            ),
            Dp.constructor_impl(16f),
            0.0f,
        )
        ComposerKt.sourceInformationMarkerStart(
            composer,
            1341605231,
            "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo",
        )
        val policy = ColumnKt.columnMeasurePolicy(
            Arrangement.Top,
            Alignment.Start,
            composer,
            0,
        )
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1159599143,
            "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh",
        )
        val hashCode =
            ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp",
        )
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        // As in the outer column, a new node is created while inserting and the existing one is
        // reused otherwise.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val composer1 = Updater.constructor_impl(composer)
        Updater.set_impl_2(composer1, policy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        Updater.init_impl_2(composer1, hashCode, ComposeUiNode.SetCompositeKeyHash)
        Updater.reconcile_impl(composer1, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl_2(composer1, modifier1, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
        val scope = ColumnScopeInstance
        ComposerKt.sourceInformationMarkerStart(
            composer,
            909453595,
            "C492@16576L46,495@16678L210,495@16666L222,503@16902L47,506@17009L10305,506@16997L10317,719@27328L47,722@27411L145,721@27389L339,730@27742L47:ProfileScreen.kt#bnmgq5",
        )
        // The first spacer offsets the cards by getPageContentTopSpacing() from AppScaffoldKt.
        SpacerKt.Spacer(
            SizeKt.height(Modifier, AppScaffoldKt.getPageContentTopSpacing()),
            composer,
            0,
        )
        // The first card holds only the email row, and its lambda applies the same skip test to
        // its own flags.
        EditProfileScreen_CardSection(
            ComposableLambdaKt.rememberComposableLambda(
                497435489,
                true,
                { cardScope: ColumnScope, composer2: Composer, i1Raw: Int ->
                    val i1 = i1Raw
                    ComposerKt.sourceInformation(
                        composer2,
                        "C497@16733L38,496@16696L178:ProfileScreen.kt#bnmgq5",
                    )
                    if (composer2.shouldExecute((i1 and 0x11) != 16, i1 and 1)) {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                497435489,
                                i1,
                                -1,
                                "com.example.dymestyandroid.ui.EditProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:496)",
                            )
                        }
                        // The row shows the localized profile_email label with profile.email as
                        // its value, and passes the remaining arguments as plain values.
                        EditProfileScreen_ItemRow(
                            StringResources_androidKt.stringResource(
                                R.string.profile_email,
                                composer2,
                                0,
                            ),
                            profile.email,
                            null,
                            false,
                            false,
                            null,
                            0.0f,
                            0.0f,
                            0.0f,
                            false,
                            false,
                            composer2,
                            805306368,
                            0,
                            1532,
                        )
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    } else {
                        composer2.skipToGroupEnd()
                    }
                    Unit
                },
                composer,
                54,
            ),
            composer,
            6,
        )
        SpacerKt.Spacer(
            SizeKt.height(Modifier, AppDimens.componentGap),
            composer,
            0,
        )
        // The second card forwards the three field states, list, the navigation controller and the
        // back stack entry to EditProfileScreen_lambda_24_0_0_0_1, which builds the card's
        // contents.
        EditProfileScreen_CardSection(
            ComposableLambdaKt.rememberComposableLambda(
                -1433757622,
                true,
                { given0: ColumnScope, given1: Composer, given2: Int ->
                    EditProfileScreen_lambda_24_0_0_0_1(
                        profile,
                        controller,
                        entry,
                        showGoHome,
                        fieldState1,
                        model,
                        fieldState2,
                        fieldState3,
                        list,
                        given0,
                        given1,
                        given2,
                    )
                },
                composer,
                54,
            ),
            composer,
            6,
        )
        SpacerKt.Spacer(
            SizeKt.height(Modifier, AppDimens.componentGap),
            composer,
            0,
        )
        // The footer text depends on showGoHome. It shows profile_complete_hint when the
        // go-to-home button is present and profile_ai_accuracy_tip otherwise.
        val s = StringResources_androidKt.stringResource(
            if (showGoHome) R.string.profile_complete_hint else R.string.profile_ai_accuracy_tip,
            composer,
            0,
        )
        val color = ColorKt.textSecondary
        val sp = TextUnitKt.getSp(13)
        // The text is 13 sp in textSecondary. ColumnScope.align centers it, overriding the
        // column's Start alignment for this child only.
        TextKt.Text_Nvy7gAk(
            s,
            scope.align(Modifier, Alignment.CenterHorizontally),
            color,
            null,
            sp,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            24576,
            0,
            262120,
        )
        // A trailing gap keeps the footer text off the bottom edge of the scrolled content.
        SpacerKt.Spacer(
            SizeKt.height(Modifier, AppDimens.componentGap),
            composer,
            0,
        )
        // The markers close in reverse of their opening order, and endNode closes the inner
        // column's layout node.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // When skipped, the inner column and its cards keep what they last emitted.
        composer.skipToGroupEnd()
    }
    return Unit
}
