package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.ui.components.common.BadgeType
import com.example.dymestyandroid.ui.components.common.CountBadge
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel

/** 根据编辑模式显示「标记全部已读」或「全选/取消 + 完成」的右侧内容 */
@Composable
private fun RowScope.MessageScreenSelectionContent(
    items: List<UserMessageDTO>,
    viewModel: MessageViewModel,
    context: Context,
    uid: Long,
    editMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    unreadCount: Long
) {
    if (editMode.value) {
        val allSelected = selectedIds.value.size == items.size && items.isNotEmpty()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            EditModeActionButton(
                text = stringResource(if (allSelected) R.string.common_cancel else R.string.common_all),
                backgroundColor = Color.White,
                contentColor = textPrimary,
                onClick = { selectedIds.value = if (allSelected) emptySet() else items.map { it.id }.toSet() }
            )
            EditModeActionButton(
                text = stringResource(R.string.common_done),
                backgroundColor = editModeDoneBackground,
                contentColor = Color.White,
                onClick = { editMode.value = false; selectedIds.value = emptySet() }
            )
        }
    } else {
        Box(
            modifier = with(UiUtil) {
                Modifier
                    .defaultMinSize(48.dp, 48.dp)
                    .noRippleClick {
                        viewModel.markAllRead(context, uid)
                    }
            },
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_clear),
                    contentDescription = "Mark all read",
                    modifier = Modifier.size(20.dp),
                    tint = textPrimary
                )
                if (unreadCount > 0) {
                    Spacer(modifier = Modifier.width(4.dp))
                    CountBadge(count = unreadCount.toInt(), type = BadgeType.ERROR)
                }
            }
        }
    }
}
