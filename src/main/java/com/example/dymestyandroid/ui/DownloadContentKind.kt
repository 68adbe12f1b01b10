/*
 * Separates the two kinds of downloadable content: recordings and translations.
 */
package com.example.dymestyandroid.ui

enum class DownloadContentKind {
    Recording,
    Translation
}
