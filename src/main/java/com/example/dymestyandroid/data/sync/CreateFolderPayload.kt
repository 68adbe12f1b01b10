/*
 * Holds a folder name and an integer uid as one immutable value with value-based equality.
 */
package com.example.dymestyandroid.data.sync

data class CreateFolderPayload(
    val folderName: String,
    val uid: Int
)
