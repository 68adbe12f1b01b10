/*
 * Holds three string constants whose values equal their names: accept, reject and custom.
 */
package com.example.dymestyandroid.api

object RecordingCorrectionDecideAction {
    const val ACCEPT = "ACCEPT"
    const val REJECT = "REJECT"
    const val CUSTOM = "CUSTOM"
}
