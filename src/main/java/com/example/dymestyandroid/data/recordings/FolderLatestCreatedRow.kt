/*
 * Pairs a name with a Long millisecond value, latestMs.
 */
package com.example.dymestyandroid.data.recordings

data class FolderLatestCreatedRow(val name: String, val latestMs: Long)
