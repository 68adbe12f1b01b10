/*
 * Pairs a name string with an Int count, one row each.
 */
package com.example.dymestyandroid.data.recordings

data class FolderCountRow(val name: String, val cnt: Int)
