/*
 * Holds a recording id together with a filename and a group code, either of which may be null.
 */
package com.example.dymestyandroid.data.sync

data class UpdateFilePayload(
    val recordingId: Long,
    val filename: String?,
    val userGroupCode: String?
)
