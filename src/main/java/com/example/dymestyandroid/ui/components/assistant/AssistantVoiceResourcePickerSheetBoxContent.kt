/*
 * Draws the body of a bottom sheet for choosing voice resources: a header with a back button shown
 * only inside a folder, a search field, a body picked from the current state, and cancel and
 * confirm buttons. The constructor passes in every value as a Compose state holder or a plain
 * value, and `invoke` reads them on each recomposition. State changes only through the search
 * callback, `leaveFolder`, the folder and file rows, and `persistToDemoScope` on confirm. When
 * `browsingFolder` is null the body lists folders; otherwise it lists files in that folder. The
 * filtered lists are plain lists read as given, not observed state.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import java.util.LinkedHashMap

/**
 * 弹层内容：标题 + 搜索 + 文件夹/文件列表 + 取消/确认按钮。
 */
internal class AssistantVoiceResourcePickerSheetBoxContent(
    private val bottomObstruction: Dp,
    private val searchQuery: MutableState<String>,
    private val searchPlaceholderRes: Int,
    private val folders: SnapshotStateList<VoiceResourceFolderItem>,
    private val files: SnapshotStateList<VoiceResourcePickItem>,
    private val filteredFolders: List<VoiceResourceFolderItem>,
    private val filteredFiles: List<VoiceResourcePickItem>,
    private val listContentPadding: PaddingValues,
    private val browsingFolder: MutableState<VoiceResourceFolderItem?>,
    private val filesListState: LazyListState,
    private val conversationResourceKeys: Set<String>,
    private val selectedKeys: SnapshotStateList<String>,
    private val context: Context,
    private val selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>,
    private val mode: VoiceResourcePickerMode,
    private val q: String,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val lastLoadedPage: MutableIntState,
    private val remoteTotal: MutableLongState,
    private val headerTitle: String,
    private val emptyFolderRes: Int,
    private val onDismiss: () -> Unit,
    private val onSelectionCommitted: () -> Unit,
) {

    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
        // The obstruction is subtracted and the result clamped at zero before scaling, so the
        // height is never negative. Example: maxHeight 800dp and obstruction 100dp give 700dp ×
        // 0.9 = 630dp. If the obstruction is taller than maxHeight, the height becomes 0dp.
        val dialogHeight = (scope.maxHeight - bottomObstruction).coerceAtLeast(0.dp) * 0.9f
        Column(
            modifier = with(UiUtil) {
                // Bottom padding comes before the height, so the sheet sits above the obstruction
                // instead of under it. Clip comes before the background, so the fill follows the
                // rounded top corners.
                Modifier
                    .padding(bottom = bottomObstruction)
                    .fillMaxWidth()
                    .height(height = dialogHeight)
                    .clip(shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(color = CardBackground)
                    // 吞掉弹层内的点击，避免传到外层
                    .noRippleClick { }
            }.padding(bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the folder view has a back action. `leaveFolder` receives the file list
                // together with the search, error, loading and paging holders used by that view.
                if (browsingFolder.value != null) {
                    IconButton(
                        onClick = {
                            leaveFolder(
                                files,
                                browsingFolder,
                                searchQuery,
                                error,
                                loading,
                                loadingMore,
                                hasMore,
                                lastLoadedPage,
                                remoteTotal
                            )
                        },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            tint = TextPrimary,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                }
                // Only the exact literal "Default" is swapped for the localized default label. Any
                // other title is shown as is, on one line with an ellipsis, taking the row width
                // left after the back button.
                val displayTitle = if (headerTitle == "Default") {
                    stringResource(id = R.string.file_default)
                } else {
                    headerTitle
                }
                Text(
                    text = displayTitle,
                    modifier = Modifier.weight(weight = 1f),
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.height(height = 6.dp))
            // Input longer than 128 characters, such as a long paste, is cut to its first 128
            // before it reaches the query state.
            SearchBar(
                searchQuery.value,
                { searchQuery.value = it.take(128) },
                stringResource(id = searchPlaceholderRes),
                Modifier.fillMaxWidth().padding(
                    horizontal = 16.dp
                ).height(
                    height = 54.dp
                )
            )
            Spacer(modifier = Modifier.height(height = 12.dp))
            // The spinner takes the whole body only while loading and while the unfiltered list
            // for the current level is empty. That list is `folders` at the root and `files`
            // inside a folder. A reload that already has items keeps showing the list, because the
            // checks below come only after this one.
            if (loading.value && (if (browsingFolder.value == null) folders.isEmpty() else files.isEmpty())) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(weight = 1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = PrimaryBlue)
                }
            } else if (browsingFolder.value == null && filteredFolders.isEmpty()) {
                // At the root with no folder left after filtering, an error message takes priority
                // over the generic no-folders text. A search with no match also lands here.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(weight = 1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = error.value ?: stringResource(id = R.string.recording_no_folders),
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                }
            } else if (browsingFolder.value != null && filteredFiles.isEmpty() && !loading.value) {
                // Inside a folder, the empty message appears only when loading has stopped. A load
                // that runs while earlier files are filtered away falls through to the file list,
                // which is then empty.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(weight = 1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = error.value ?: stringResource(id = emptyFolderRes),
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                }
            } else if (browsingFolder.value == null) {
                // Folder rows are keyed by `folder.key`, so keys must be unique among the filtered
                // folders. Each row also gets the `browsingFolder` holder.
                LazyColumn(
                    modifier = Modifier.weight(weight = 1f).fillMaxWidth(),
                    contentPadding = listContentPadding,
                    verticalArrangement = Arrangement.spacedBy(space = 10.dp)
                ) {
                    items(filteredFolders, key = { it.key }) { folder ->
                        VoiceResourceFolderRow(folder, browsingFolder)
                    }
                }
            } else {
                // Unlike the folder list, the file list uses the `filesListState` passed in, so
                // its scroll position is held outside this composable.
                LazyColumn(
                    modifier = Modifier.weight(weight = 1f).fillMaxWidth(),
                    state = filesListState,
                    contentPadding = listContentPadding,
                    verticalArrangement = Arrangement.spacedBy(space = 10.dp)
                ) {
                    // Keys come from `keyOf`, and LazyColumn throws on a duplicate key, so two
                    // items mapping to the same key would fail here. Each row gets both selection
                    // structures: the key list and the key-to-resource map.
                    items(filteredFiles, key = { keyOf(it) }) { item ->
                        VoiceResourceFileRow(item, conversationResourceKeys, selectedKeys, context, selectedByKey)
                    }
                    // 翻译模式且未搜索时，列表末尾显示"加载更多"
                    if (mode == VoiceResourcePickerMode.Translation && q.isEmpty() &&
                        (hasMore.value || loadingMore.value)
                    ) {
                        // The footer uses a fixed key that is separate from the file keys. It
                        // shows only in translation mode with an empty `q`, and while more pages
                        // exist or one is loading.
                        item(key = "assistant_translation_load_more_footer") {
                            VoiceResourceLoadMoreFooter(loadingMore)
                        }
                    }
                }
            }
            // Cancel sits at the start of the row and confirm at the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Cancel only dismisses. It does not persist changes to `selectedKeys` or
                // `selectedByKey` made in this session.
                UiUtil.ImageButtonClick(
                    onDismiss,
                    Modifier.border(width = 1.dp, color = Color.Black, shape = RoundedCornerShape(size = 18.dp)),
                    stringResource(id = R.string.common_cancel),
                    18,
                    Color.Black
                )
                // On confirm the order is persist, then `onSelectionCommitted`, then `onDismiss`.
                // The commit callback therefore runs after `persistToDemoScope` has taken the
                // current selection, and before the sheet is closed.
                UiUtil.ImageButtonClick(
                    {
                        persistToDemoScope(selectedKeys, selectedByKey)
                        onSelectionCommitted()
                        onDismiss()
                    },
                    PrimaryBlue,
                    18,
                    stringResource(id = R.string.common_confirm),
                    18,
                    Color.White
                )
            }
        }
    }
}
