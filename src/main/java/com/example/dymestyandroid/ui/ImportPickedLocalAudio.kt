/*
 * Imports one picked local audio file for the signed-in user: it checks the user id, copies the
 * audio into app storage, derives a display name from the copy, inserts a database row in the
 * chosen folder, then reloads the recordings list. Each failing step shows a snackbar and returns
 * early, and only a successful insert leads to the reload.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import timber.log.Timber

/**
 * 用户已选中一条本地音频 [uri] 后：复制到应用内部存储、写入数据库并刷新列表。
 */
internal suspend fun importPickedLocalAudio(
    user: UserPrefs.User?,
    snackbar: SnackbarHostState,
    ctx: Context,
    uri: Uri,
    repo: RecordingRepository,
    folderName: MutableState<String>,
    viewModel: RecordTabViewModel,
) {
    // A null user, a null id, or an id of zero or below all end up here and stop the import before
    // any copy is made.
    val userId = user?.id?.toInt() ?: 0
    if (userId <= 0) {
        snackbar.showSnackbar(ctx.getString(R.string.common_invalid_user))
        return
    }
    // 使用用户当前输入的文件夹名作为本次导入保存的目标文件夹，为空时用 "Default"。
    val folder =
        folderName.value.ifBlank { "Default" }
    // A null result means the copy failed, so no database row is written.
    val copied = importLocalAudio(ctx, uri)
    if (copied == null) {
        Timber.tag("RecordingTab").e("本地导入复制失败 uri=$uri")
        snackbar.showSnackbar(ctx.getString(R.string.app_import_failed))
        return
    }
    // Only the stored path and the name without extension are used; the middle component is
    // ignored.
    val (path, _, displayNoExt) = copied
    val defaultDisplay = LocalAudioImportNaming.displayName(ctx, displayNoExt)
    // The final name depends on the user id and folder as well as the default name.
    val displayName =
        allocateUniqueImportedDisplayName(repo, userId, folder, defaultDisplay)
    val language = LanguagePrefs.getSavedRecordingLanguage(ctx)
    val inserted =
        runCatching {
            repo.insertInitial(
                uid = userId,
                folder = folder,
                fileName = displayName,
                filePath = path,
                language = language,
            )
        }.onFailure { ex ->
            Timber.tag("RecordingTab").e(ex, "%s", "DB insert failed")
        }.getOrNull()
    if (inserted != null) {
        Timber.tag("RecordingTab")
            .i("本地导入成功 id=$inserted name=$displayName path=$path folder=$folder")
        // The list reloads only when the insert returned a row id.
        reload(user, viewModel)
    } else {
        snackbar.showSnackbar(ctx.getString(R.string.app_import_failed))
    }
}
