/*
 * Pairs a name with a Long millisecond value, createdMs.
 */
package com.example.dymestyandroid.data.recordings

data class FolderServerCreatedRow(val name: String, val createdMs: Long)
