/*
 * Returns the local recording's duration in milliseconds, narrowed to Int.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.CoroutineScope

/** 本地文件：读取音频时长（毫秒）。 */
internal class LocalDurationReader(private val path: String) {
    suspend fun read(scope: CoroutineScope): Int {
        return readRecordingFileDurationMs(path).toInt()
    }
}
