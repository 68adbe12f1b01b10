/*
 * Describes a folder by key, title and item count, with three optional identifiers that default to
 * null.
 */
package com.example.dymestyandroid.ui.components.assistant

data class VoiceResourceFolderItem(
    val key: String,
    val title: String,
    val count: Int,
    val recordingFolderName: String? = null,
    val recordingGroupCode: String? = null,
    val translationFolderId: Long? = null,
)
