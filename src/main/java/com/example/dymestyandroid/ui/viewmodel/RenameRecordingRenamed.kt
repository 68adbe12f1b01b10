/*
 * Renames a file to target via File.renameTo, returning whether it succeeded.
 */
package com.example.dymestyandroid.ui.viewmodel

import java.io.File

internal fun renameRecordingRenamed(file: File, target: File): Boolean = file.renameTo(target)
