/*
 * Shows DownloadManager's offline download tasks in two tabs, recordings and translations, with
 * one card per task offering a state-dependent action and cancel. The task flow is collected,
 * filtered by the selected tab's kind, and titles are resolved in a LaunchedEffect. Translation
 * titles come from the task itself, while recording titles are looked up through
 * RecordingRepository on the IO dispatcher via loadTitleInto. The resulting map keyed by
 * recordingId feeds the list, and DownloadTaskRow turns each task's state into status text, an
 * action button and a progress bar.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.templateThemeColor
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn

/**
 * 离线资源（录音 / 译文）下载列表页，采用 Tab 直接展示列表。
 *
 * @param navController 导航控制器
 * @param initialTab 初始Tab，`record` 表示录音，`translation` 表示译文
 */
@Composable
fun DownloadListScreen(navController: NavHostController, initialTab: String = "record") {
  val context = LocalContext.current
  // remember keeps a single repository instance across recompositions of this screen.
  val repository = remember { RecordingRepository(context) }
  // Starting from an empty list means the empty state is shown until the flow first emits.
  val taskList by DownloadManager.taskListFlow.collectAsState(initial = emptyList())
  // Replaced as a whole when the title effect finishes, so every row recomposes with the new
  // titles at once.
  var titlesById by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
  // Only "translation", in any letter case, opens tab 1; "record", "Record" or any other string
  // opens tab 0.
  var selectedTab by remember { mutableIntStateOf(if (initialTab.equals("translation", ignoreCase = true)) 1 else 0) }

  val currentKind = if (selectedTab == 1) DownloadContentKind.Translation else DownloadContentKind.Recording
  // Recomputed only when the task list or the selected kind changes, not on every recomposition.
  val filteredTasks = remember(taskList, currentKind) {
    taskList.filter { it.kind == currentKind }
  }

  // The key is the list of (id, title) pairs plus the kind, so switching tabs or changing any
  // task's id or display title cancels the running lookup and starts a new one. Progress updates
  // alone leave the key equal and do not restart it.
  LaunchedEffect(filteredTasks.map { it.recordingId to it.displayTitle }, currentKind) {
    if (currentKind == DownloadContentKind.Translation) {
      // Translations skip the repository: a null or blank displayTitle for id 42 becomes "#42". If
      // two tasks share an id, associate keeps the last one.
      titlesById = filteredTasks.associate { task ->
        task.recordingId to (task.displayTitle?.takeIf { it.isNotBlank() } ?: "#${task.recordingId}")
      }
      return@LaunchedEffect
    }
    // Titles are collected locally and published once at the end, so a run cancelled midway leaves
    // the previous map in place rather than a partial one.
    val titles = mutableMapOf<Long, String>()
    // Lookups run one after another, each switched to IO, so the map is never written by two
    // threads at the same time.
    filteredTasks.forEach { task ->
      withContext(Dispatchers.IO) { resolveDownloadTitle(repository, task, titles) }
    }
    titlesById = titles
  }

  val titleText = stringResource(R.string.download_list_title)

  PageScaffold(
    title = titleText,
    onBack = { navController.popBackStack() },
    containerColor = Color.Transparent,
  ) { innerPadding ->
    Column(
      modifier = Modifier
        .padding(innerPadding)
        .fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Tab 行
      Spacer(modifier = Modifier.height(pageContentTopSpacing))
      TabRow(
        selectedTabIndex = selectedTab,
        containerColor = Color.Transparent,
        contentColor = templateThemeColor,
        indicator = { tabPositions ->
          if (selectedTab >= 0 && selectedTab < tabPositions.size) {
            TabRowDefaults.SecondaryIndicator(
              modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
              color = templateThemeColor,
            )
          }
        },
      ) {
        Tab(
          selected = selectedTab == 0,
          onClick = { selectedTab = 0 },
          text = { Text(stringResource(R.string.download_tab_record)) },
        )
        Tab(
          selected = selectedTab == 1,
          onClick = { selectedTab = 1 },
          text = { Text(stringResource(R.string.download_tab_translation)) },
        )
      }

      // 空状态
      if (filteredTasks.isEmpty()) {
        // Shown when the current tab has no tasks, including before the flow emits.
        Box(
          modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
          contentAlignment = Alignment.Center,
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
              text = stringResource(R.string.common_no_results),
              color = textBlack30,
              fontSize = 16.sp,
            )
          }
        }
      } else {
        // 列表
        Spacer(modifier = Modifier.height(8.dp))
        AppLazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(horizontal = pageContentHorizontalPadding, vertical = 0.dp),
          verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        ) {
          // The key joins the kind name and recordingId, for example "Recording_7", so a row keeps
          // its state across reorders of the list.
          items(count = filteredTasks.size, key = { index -> "${filteredTasks[index].kind.name}_${filteredTasks[index].recordingId}" }) { index ->
            val task = filteredTasks[index]
            // Title precedence is resolved map, then non-blank displayTitle, then "#id". This
            // covers the period before the lookup effect has finished.
            val title = titlesById[task.recordingId]
              ?: task.displayTitle?.takeIf { it.isNotBlank() }
              ?: "#${task.recordingId}"
            // Each callback captures this row's task, so actions target only that task.
            DownloadTaskRow(
              title = title,
              task = task,
              onPause = { onPauseDownload(task) },
              onResume = { onResumeDownload(context, task) },
              onRetry = { onRetryDownload(context, task) },
              onCancel = { onCancelDownload(task) },
            )
          }
        }
      }
    }
  }
}

@Composable
private fun DownloadTaskRow(
  title: String,
  task: DownloadTaskInfo,
  onPause: () -> Unit,
  onResume: () -> Unit,
  onRetry: () -> Unit,
  onCancel: () -> Unit,
) {
  val percent = task.progressPercent
  // Downloading at 0% shows the plain downloading text, and at 37% the formatted text with 37.
  // States other than Downloading, Paused and Failed give an empty string.
  val stateText = when (task.state) {
    DownloadState.Downloading -> if (percent > 0) stringResource(R.string.download_status_with_percent, percent) else stringResource(R.string.download_status_downloading)
    DownloadState.Paused -> stringResource(R.string.download_status_paused)
    DownloadState.Failed -> stringResource(R.string.download_status_failed)
    else -> ""
  }
  // Failed tasks are excluded, so their bar reads empty even if some progress was recorded.
  val showProgress = task.state == DownloadState.Downloading || task.state == DownloadState.Paused
  // Failed shares the resume label here. The button below swaps in the retry text through
  // isFailed.
  val actionText = when (task.state) {
    DownloadState.Downloading -> stringResource(R.string.download_pause)
    DownloadState.Paused, DownloadState.Failed -> stringResource(R.string.download_resume)
    else -> ""
  }
  val isFailed = task.state == DownloadState.Failed
  // This when covers the same states as actionText, so the handler is null exactly when the label
  // is empty.
  val onActionClick: (() -> Unit)? = when (task.state) {
    DownloadState.Downloading -> onPause
    DownloadState.Paused -> onResume
    DownloadState.Failed -> onRetry
    else -> null
  }

  GlassCard(
    modifier = Modifier.fillMaxWidth(),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(14.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(
          modifier = Modifier
            .weight(1f)
            .padding(end = 8.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = title,
            color = textBlack90,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
          )
          // Only Paused appends the percent, for example "<paused text> 37%". Downloading already
          // carries the percent in stateText when it is above 0.
          val statusLine = when (task.state) {
            DownloadState.Paused -> "$stateText $percent%"
            else -> stateText
          }
          Text(
            text = statusLine,
            color = textBlack30,
            fontSize = 12.sp,
          )
        }
        Row(
          modifier = Modifier.wrapContentWidth(),
          horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // States with no action show no action capsule, while the cancel capsule is always
          // present.
          if (actionText.isNotEmpty()) {
            GlassCapsule(
              modifier = Modifier
                .wrapContentWidth()
                .height(40.dp)
                .noRippleClick(onClick = onActionClick ?: {}),
              height = 40.dp,
              tint = HomeLiquidGlassParams.defaultTint,
            ) {
              Box(
                modifier = Modifier
                  .widthIn(min = 72.dp)
                  .padding(horizontal = pageContentHorizontalPadding),
                contentAlignment = Alignment.Center,
              ) {
                Text(
                  text = if (isFailed) stringResource(R.string.download_retry) else actionText,
                  color = primaryBlue,
                  fontSize = 10.sp,
                  fontWeight = FontWeight.Normal,
                  textAlign = TextAlign.Center,
                )
              }
            }
          }
          GlassCapsule(
            modifier = Modifier
              .wrapContentWidth()
              .height(40.dp)
              .noRippleClick(onClick = onCancel),
            height = 40.dp,
            tint = HomeLiquidGlassParams.defaultTint,
          ) {
            Tip(text = stringResource(R.string.common_cancel))
          }
        }
      }
      Spacer(modifier = Modifier.height(AppDimens.componentGap))
      DownloadLinearProgressIndicator(
        progress = { if (showProgress) task.progress.coerceIn(0f, 1f) else 0f },
        modifier = Modifier
          .height(4.dp)
          .fillMaxWidth()
          .clip(RoundedCornerShape(2.dp)),
        color = templateThemeColor,
        trackColor = rippleColor,
      )
    }
  }
}

/** Label of the cancel capsule, styled like the action capsule's text. */
@Composable
private fun Tip(text: String) {
  Box(
    modifier = Modifier
      .widthIn(min = 72.dp)
      .padding(horizontal = pageContentHorizontalPadding),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = text,
      color = primaryBlue,
      fontSize = 10.sp,
      fontWeight = FontWeight.Normal,
      textAlign = TextAlign.Center,
    )
  }
}
