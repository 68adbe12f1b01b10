/*
 * Bundles a group code, an integer uid and a new name into one immutable value.
 */
package com.example.dymestyandroid.data.sync

data class UpdateFolderPayload(
    val groupCode: String,
    val uid: Int,
    val newName: String
)
