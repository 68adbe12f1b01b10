/*
 * Shows the share_select_single_to_rename message through the given snackbar host.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.R

internal suspend fun openRenameDialogEffect(
    snackbar: SnackbarHostState,
    ctx: android.content.Context,
) {
    snackbar.show(ctx.getString(R.string.share_select_single_to_rename))
}
