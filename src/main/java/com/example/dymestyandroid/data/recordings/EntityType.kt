/*
 * Two-value tag separating folder entries from file entries.
 */
package com.example.dymestyandroid.data.recordings

enum class EntityType {
    FOLDER,
    FILE
}
