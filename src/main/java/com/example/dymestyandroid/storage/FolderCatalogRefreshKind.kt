/*
 * Names which folder counts, recordings or translations, a refresh concerns.
 */
package com.example.dymestyandroid.storage

enum class FolderCatalogRefreshKind {
    RecordingCounts,
    TranslationCounts
}
