/*
 * Renders one row of a lazy message list and decides what a tap or long-press on it does. For a
 * given index it reads the message, the edit-mode flag and the selected-id set, then hands click
 * handlers to MessageItem. A tap in edit mode only toggles selection. Otherwise it logs analytics
 * and marks unread messages read, then either opens a summary detail screen from a coroutine or
 * opens the extraJson URL in an in-app webview or the system browser. The caller owns the
 * MutableState values passed in, and this code writes to them.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.navigation.navigateToSummaryDetail
import com.example.dymestyandroid.navigation.parseSummaryReadyExtra
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel
import com.example.dymestyandroid.utils.UrlUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Implements the composable item-lambda type, so an instance can be passed where list item content
 * is expected; invoke gets the LazyItemScope as its first argument.
 */
private class MessageItemContent(
    private val items: List<UserMessageDTO>,
    private val context: Context,
    private val viewModel: MessageViewModel,
    private val uid: Long,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val summaryNotExistDialogResId: MutableState<Int?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val dto = items[index]
        // Reading .value during composition makes the row recompose when edit mode or the
        // selection changes.
        val isEdit = editMode.value
        val selected = selectedIds.value.contains(dto.id)
        MessageItem(
            dto = dto,
            isEditMode = isEdit,
            selected = selected,
            onClick = {
                if (editMode.value) {
                    // Returning early means a tap while editing never logs, marks the message read
                    // or navigates.
                    selectedIds.toggleSelected(dto.id)
                    return@MessageItem
                }
                Timber.tag("MessageScreen")
                    .d("🖱️ message click id=${dto.id}, isRead=${dto.isRead}, extraJson=${dto.extraJson}")
                ModuleAnalytics.logMessage(
                    context,
                    "open_message",
                    params = mapOf(
                        "message_id" to dto.id.toString(),
                        "type" to dto.type?.trim().orEmpty(),
                        "already_read" to if (dto.isRead) "1" else "0"
                    )
                )
                if (!dto.isRead) {
                    // The mark_read event and the markRead call fire only for unread messages;
                    // open_message fires for every non-edit tap.
                    ModuleAnalytics.logMessage(
                        context,
                        "mark_read",
                        params = mapOf("message_id" to dto.id.toString())
                    )
                    viewModel.markRead(context, uid, dto.id)
                }

                val typeUpper = dto.type?.trim()?.uppercase()
                if (typeUpper == "RECORDING_SUMMARY_READY" || typeUpper == "TRANSLATION_SUMMARY_READY") {
                    // The type is trimmed and uppercased first, so a value such as "
                    // recording_summary_ready" still takes this branch.
                    val payload = parseSummaryReadyExtra(dto.extraJson)
                    if (payload == null) {
                        Timber.tag("MessageScreen")
                            .d("%s", "summary ready message id=${dto.id} missing extraJson")
                        return@MessageItem
                    }
                    // Navigation runs inside the caller's coroutine scope because
                    // navigateToSummaryDetail is called from a launched block.
                    scope.launch {
                        val typeUpper = dto.type?.trim()?.uppercase()
                        val navigated = navigateToSummaryDetail(
                            context,
                            navController,
                            payload,
                            dto.type
                        )
                        // The not-exist dialog is requested only when navigation returned false
                        // and no recording session is active.
                        if (!navigated && !RecordingSessionGate.isRecordingActive(context)) {
                            val resId = when (typeUpper) {
                                "RECORDING_SUMMARY_READY" -> R.string.message_recording_not_exist
                                "TRANSLATION_SUMMARY_READY" -> R.string.message_translation_not_exist
                                else -> null
                            }
                            // The string resource id is written into shared state for the caller
                            // to react to.
                            summaryNotExistDialogResId.value = resId
                        }
                    }
                    return@MessageItem
                }

                val payload = parseMessageExtraJson(dto.extraJson)
                if (payload == null) {
                    // Without a parsable extraJson, the tap only marks the message read and logs.
                    Timber.tag("MessageScreen")
                        .d("message id=${dto.id} has no valid extraJson, keep current behavior")
                    return@MessageItem
                }

                val lang = LocaleManager.getCurrentLanguage(context).code
                val finalUrl = UrlUtils.appendUidAndLang(payload.url, uid, lang)
                Timber.tag("MessageScreen")
                    .d("message id=${dto.id} openIn=${payload.openIn} finalUrl=$finalUrl")

                when (payload.openIn) {
                    "in_app_browser" -> {
                        // A blank title falls back to "Message". Title and URL are both encoded so
                        // that characters like & or ? in them cannot split the route's query
                        // string.
                        val title = Uri.encode(dto.title.ifBlank { "Message" })
                        val codedUrl = Uri.encode(finalUrl)
                        navController.navigate("webview?title=$title&url=$codedUrl")
                    }

                    "system_browser" -> {
                        runCatching {
                            // runCatching turns any exception from launching the view intent into
                            // a log entry instead of a crash.
                            context.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
                        }.onFailure {
                            Timber.tag("MessageScreen").e(it, "%s", "open system browser failed")
                        }
                    }

                    else -> Timber.tag("MessageScreen")
                        .w("message id=${dto.id} unsupported openIn=${payload.openIn}")
                }
            },
            onLongClick = {
                if (!editMode.value) {
                    // A long-press outside edit mode enters it with this row's id; long-presses
                    // while already editing are ignored.
                    enterEditMode(editMode, selectedIds, dto.id)
                }
            }
        )
    }
}
