/*
 * Lists the processing stages, with Idle declared first.
 */
package com.example.dymestyandroid.ui

enum class ProcessingStage { Idle, Uploading, Recognizing, Summarizing, GeneratingTitle }
