/*
 * Builds the body of a screen as a callable object: a vertically scrolling column of five rounded
 * cards, drawn inside the padding the caller passes in. All inputs are captured once at
 * construction, and the class implements the composable lambda type `(PaddingValues) -> Unit`, so
 * an instance can be handed anywhere such a content lambda is expected. The `MutableState` holders
 * are shared with the caller, so the cards and the click handler read and write the same values
 * the caller sees. The last card's click either raises the force-logout flag or calls
 * `performLogout`, depending on an asynchronous merge check.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.recorder.LogoutRecordingFinalizer
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsPaddingContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val uiState: SimpleUiStateManager,
    private val navController: NavHostController,
    private val notificationEnabled: MutableState<Boolean>,
    private val langName: String,
    private val assistantType: MutableState<String>,
    private val systemDefaultIsRennorio: MutableState<Boolean>,
    private val showAssistantSelector: MutableState<Boolean>,
    private val currentAppVersion: String,
    private val showForceLogoutDialog: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        // One scroll state feeds both the scrollbar wrapper and the column's `verticalScroll`, so
        // the scrollbar tracks the real scroll position; separate states would let them drift
        // apart. `remember` keeps the position across recompositions.
        val contentScrollState = rememberScrollState()
        // The caller's padding goes on the outer wrapper, so both the scrollbar and the scrolling
        // content stay inside it.
        WithVerticalScrollbar(
            scrollState = contentScrollState,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(contentScrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This top spacer scrolls with the content, because it sits inside the scrolling
                // column rather than in the outer padding.
                Spacer(Modifier.height(pageContentTopSpacing))

                // All five cards use the same full-width modifier with zero vertical padding and
                // an 18.dp shape, so the only vertical gaps between them come from the 14.dp
                // spacers.
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    SettingsCardOne(
                        context = context,
                        notificationEnabled = notificationEnabled,
                    )
                }

                Spacer(Modifier.height(14.dp))

                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    SettingsCardTwo(
                        navController = navController,
                        langName = langName,
                    )
                }

                Spacer(Modifier.height(14.dp))

                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    SettingsCardThree(
                        context = context,
                        assistantType = assistantType,
                        systemDefaultIsRennorio = systemDefaultIsRennorio,
                        showAssistantSelector = showAssistantSelector,
                    )
                }

                Spacer(Modifier.height(14.dp))

                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    SettingsCardFour(
                        currentAppVersion = currentAppVersion,
                    )
                }

                Spacer(Modifier.height(14.dp))

                // This is the only card with an `onClick`. Its handler launches a coroutine on the
                // captured scope, so the click returns at once while the check and the logout run
                // later.
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
                    onClick = {
                        scope.launch {
                            // Ask before logging out while a recording merge is still running
                            val isMerging = try {
                                LogoutRecordingFinalizer.isBridgeMergeInProgress(context)
                            } catch (_: Throwable) {
                                // Any throwable from the check counts as "no merge in progress",
                                // so a failing check falls through to a normal logout rather than
                                // leaving the click with no effect.
                                false
                            }
                            if (isMerging) {
                                // On this path the handler only raises the shared flag and does
                                // not call `performLogout` itself.
                                showForceLogoutDialog.value = true
                            } else {
                                // The handler passes on the same scope it was launched from, with
                                // `false` as the last argument. That is the value used when the
                                // check found no merge.
                                performLogout(
                                    scope,
                                    uiState,
                                    context,
                                    navController,
                                    false
                                )
                            }
                        }
                    },
                    shape = RoundedCornerShape(18.dp)
                ) {
                    // `SettingsScreenLambda1()` returns a composable function, and the second pair
                    // of parentheses invokes it right away inside the card.
                    SettingsScreenLambda1()()
                }
            }
        }
    }
}
