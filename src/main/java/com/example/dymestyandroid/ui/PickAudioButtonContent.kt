package com.example.dymestyandroid.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Nút import audio local. */
@Composable
internal fun PickAudioButton(pickLocalAudioLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Keyed on the launcher so the click lambda is rebuilt only when a different launcher is
    // passed.
    IconButton(onClick = remember(pickLocalAudioLauncher) { { pickLocalAudioLauncher.launch(arrayOf("audio/*")) } }) {
        Icon(Icons.Filled.FileUpload, contentDescription = "Import file")
    }
}
