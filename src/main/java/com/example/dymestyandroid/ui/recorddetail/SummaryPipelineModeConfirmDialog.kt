/*
 * Shows a modal dialog where the user picks a summary pipeline mode and then confirms it. The
 * current pick lives in local state seeded from initialMode. The selector updates that state and
 * can report each change to the parent. Only the confirm button hands the final value out, while
 * cancel or dismiss drop it.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.GlassSecondaryButton
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * 总结模式选择确认框：用户先选择模式，确认后回调所选模式。
 */
@Composable
fun SummaryPipelineModeConfirmDialog(
  showDialog: Boolean,
  title: String,
  initialMode: String = "direct",
  onDismiss: () -> Unit,
  onConfirm: (selectedMode: String) -> Unit,
  // 可选：选中模式变化时通知父层
  onPickerModeChange: ((String) -> Unit)? = null
) {
  // 每次打开弹窗时重置为初始模式
  val selectedMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(initialMode) }
  // The remembered state outlives hidden periods, so it is re-seeded on each open or initialMode
  // change; otherwise reopening would show the last unconfirmed pick.
  androidx.compose.runtime.LaunchedEffect(showDialog, initialMode) {
    if (showDialog) selectedMode.value = initialMode
  }

  // The early return comes after remember and the effect, so their state keeps its slot while the
  // dialog is hidden.
  if (!showDialog) return

  GlassDialogScaffold(
    onDismissRequest = onDismiss,
    content = {
      GlassDialogTitle(text = title)

      SummaryPipelineModeSelector(
        selectedMode = selectedMode.value,
        onModeChange = {
          selectedMode.value = it
          onPickerModeChange?.invoke(it)
        },
      )

      Spacer(modifier = Modifier.height(AppDimens.componentGap))

      // 底部按钮：取消 / 确认
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
        verticalAlignment = Alignment.Top
      ) {
        // Cancel reuses onDismiss, so the pick is never reported as confirmed.
        GlassSecondaryButton(
          text = androidx.compose.ui.res.stringResource(id = com.example.dymestyandroid.R.string.common_cancel),
          onClick = onDismiss,
          modifier = Modifier.weight(1f)
        )
        // The state is read at click time, so the latest pick is passed rather than initialMode.
        GlassPrimaryButton(
          text = androidx.compose.ui.res.stringResource(id = com.example.dymestyandroid.R.string.common_confirm),
          onClick = { onConfirm(selectedMode.value) },
          modifier = Modifier.weight(1f)
        )
      }
    }
  )
}
