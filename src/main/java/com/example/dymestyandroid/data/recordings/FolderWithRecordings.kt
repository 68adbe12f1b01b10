/*
 * Room relation loading a folder with every recording whose folderName equals its name.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.Embedded
import androidx.room.Relation

data class FolderWithRecordings(
    @Embedded val folder: FolderEntity,
    @Relation(parentColumn = "name", entityColumn = "folderName")
    val recordings: List<RecordingEntity>,
)
