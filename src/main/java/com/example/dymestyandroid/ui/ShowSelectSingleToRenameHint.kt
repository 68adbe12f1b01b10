/*
 * Resolves the share_select_single_to_rename string resource through the given Context and passes
 * it to the snackbar's show call.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.R

private suspend fun showSelectSingleToRenameHint(snackbar: SnackbarHostState, ctx: Context) {
    snackbar.show(ctx.getString(R.string.share_select_single_to_rename))
}
