/*
 * Names an errorCode string so callers can compare against a constant.
 */
package com.example.dymestyandroid.api

object RecordingTopicDirectoryErrorCode {
    const val DURATION_TOO_SHORT = "DURATION_TOO_SHORT"
}
