/*
 * Lets the user pick which usage scenarios apply to them, showing the locally cached choice at
 * once and swapping in the server's list when it arrives, unless the user has already changed
 * something. UsageScenariosScreen keeps the selection, the baseline list, and the loading, saving
 * and edited flags as remembered state. The list rows toggle the selection, and the save button
 * passes those same state holders to saveAndBack. saveAndBack compares the selection with the
 * baseline and goes back at once when nothing changed. Otherwise it sends an add or update
 * request, stores the list the server confirms in UserPrefs, and then navigates back.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserUsageScenarioTypesReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.model.UsageScenario
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.ApiCallUtils
import kotlinx.coroutines.launch
import timber.log.Timber

@Composable
fun UsageScenariosScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The selection is a set so a tap is a plain add or remove. initialTypes is the baseline that
    // saveAndBack compares against and uses to choose between add and update.
    val selectedTypes = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val initialTypes = remember { mutableStateOf<List<Int>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    // Becomes true on the first tap and stays true, even if the user taps the same row back. From
    // then on the remote result can no longer overwrite the user's choices.
    val userEdited = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. The cache is applied first, so the rows can
    // appear before the network call finishes.
    LaunchedEffect(Unit) {
        val cached = UserPrefs.loadUsageScenarioTypes(context)
        selectedTypes.value = cached.toSet()
        initialTypes.value = cached

        // Stays null only when the call fails. A successful call with a null body becomes an empty
        // list, so the code below can tell a failure apart from a server that has no scenarios.
        var remote: List<Int>? = null
        ApiCallUtils.executeSilent(
            apiCall = { ApiProvider.service.getUsageScenarios() },
            onSuccess = { resp ->
                remote = resp?.scenarioTypes ?: emptyList()
                Timber.tag("UsageScenarios").d("✨ 已加载: $remote")
            },
            onError = { msg ->
                Timber.tag("UsageScenarios").e( "❌ 加载失败: $msg")
            }
        )

        // Loading ends whether the call succeeded or failed. After a failure the screen keeps
        // showing the cached selection.
        loading.value = false
        // Example: the cache holds [1,2] and the user taps row 3 before the response arrives. The
        // selection becomes {1,2,3} and the remote list is ignored, not even cached, while the
        // baseline stays [1,2], so saving still sees a change.
        if (!userEdited.value && remote != null) {
            // The double-bang is needed because remote is a local var captured by the lambda
            // above, which blocks a smart cast.
            selectedTypes.value = remote!!.toSet()
            initialTypes.value = remote!!
            UserPrefs.saveUsageScenarioTypes(context, remote!!)
        }
    }

    PageScaffold(
        title = stringResource(R.string.use_situation),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The spinner shows only while loading and with an empty selection. A non-empty cache
            // renders the list straight away, and it may be replaced once the remote list lands.
            if (loading.value && selectedTypes.value.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = primaryBlue
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 列表区域
                    AppLazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(
                            start = pageContentHorizontalPadding,
                            top = pageContentTopSpacing,
                            end = pageContentHorizontalPadding,
                            bottom = pageContentBottomPadding
                        ),
                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                    ) {
                        // Rows are keyed by the type value itself. A type with no label resource
                        // returns early and renders nothing in its slot.
                        items(UsageScenario.ALL_TYPES, key = { it }) { type ->
                            val labelRes = UsageScenario.labelResId(type) ?: return@items
                            // Worked out during composition. The click handler below captures this
                            // value to decide between removing and adding.
                            val checked = type in selectedTypes.value

                            LiquidGlassSurface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .noRippleClick {
                                        // Example: with the selection {1,4}, tapping row 4 gives
                                        // {1}, and then tapping row 2 gives {1,2}. The save button
                                        // is enabled only while the set is non-empty.
                                        selectedTypes.value =
                                            if (checked) selectedTypes.value - type else selectedTypes.value + type
                                        userEdited.value = true
                                    },
                                cornerRadius = AppDimens.cardCorner,
                                borderColor = if (checked) selectedBackground else Color.White
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .defaultMinSize(minHeight = AppDimens.listRowCompact)
                                        .padding(horizontal = AppDimens.spaceMd),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = stringResource(labelRes),
                                        modifier = Modifier.weight(1f),
                                        color = primaryBlue,
                                        fontSize = 16.sp
                                    )
                                    Icon(
                                        painter = painterResource(
                                            if (checked) R.drawable.ic_check_on_button else R.drawable.ic_check_off
                                        ),
                                        contentDescription = null,
                                        tint = Color.Unspecified,
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            }
                        }
                    }

                    // 底部按钮
                    PrimaryFullButton(
                        text = stringResource(R.string.common_save),
                        enabled = !saving.value && selectedTypes.value.isNotEmpty(),
                        modifier = Modifier
                            .padding(horizontal = pageContentHorizontalPadding)
                            .padding(bottom = pageContentBottomPadding),
                        onClick = {
                            saveAndBack(navController, scope, selectedTypes, initialTypes, saving, context)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Takes the state holders rather than their values. The coroutine can then read the current
 * baseline and clear the saving flag after the screen's click handler has returned.
 */
private fun saveAndBack(
    navController: NavHostController,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedTypes: androidx.compose.runtime.MutableState<Set<Int>>,
    initialTypes: androidx.compose.runtime.MutableState<List<Int>>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    context: Context
) {
    // Both lists are sorted so order does not matter. A selection of {3,1} against a baseline of
    // [1,3] counts as unchanged and just pops back without a request.
    val nextTypes = selectedTypes.value.sorted()
    val oldTypes = initialTypes.value.sorted()
    if (nextTypes == oldTypes) {
        navController.popBackStack()
        return
    }

    // Setting this disables the save button until the request finishes, so a second tap cannot
    // start a parallel request.
    saving.value = true
    scope.launch {
        try {
            val req = UserUsageScenarioTypesReq(nextTypes)
            // Add is used only when the baseline was empty, that is, when the user had no
            // scenarios yet. For example, [] to [2] calls add, and [1] to [1,2] calls update.
            val apiResp = if (initialTypes.value.isEmpty() && nextTypes.isNotEmpty()) {
                ApiProvider.service.addUsageScenarios(req)
            } else {
                ApiProvider.service.updateUsageScenarios(req)
            }
            // An exception from the request or from handle() skips both the cache write and the
            // navigation. The user stays on the screen with the selection intact.
            val data = apiResp.handle().data
            val confirmed = data?.scenarioTypes?.sorted()
            // The cache only receives the list the server returns, never the local selection. If
            // the response carries no data, the screen still goes back but the cache keeps its old
            // value.
            if (confirmed != null) {
                UserPrefs.saveUsageScenarioTypes(context, confirmed)
                Timber.tag("UsageScenarios").d("✅ 已保存: $confirmed")
            }
            navController.popBackStack()
        } catch (e: Exception) {
            Timber.tag("UsageScenarios").e(e, "%s", "❌ 保存失败")
        } finally {
            // Clears the flag on both success and failure, so the button comes back on after an
            // error and the user can retry.
            saving.value = false
        }
    }
}
