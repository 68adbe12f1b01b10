package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.api.TranslationFolderDto
import java.util.Locale

/** Oldest folders first; equal creation times are ordered by name, ignoring case. */
fun sortTranslationFolders(folders: List<TranslationFolderDto>): List<TranslationFolderDto> =
    folders.sortedWith(
        compareBy<TranslationFolderDto> { AssistantVoiceResourceCache.translationFolderCreatedAtMillis(it) }
            .thenBy { it.folderName.lowercase(Locale.getDefault()) },
    )
