/*
 * Delegates local audio duration lookup, in milliseconds, to readLocalAudioDurationMs unchanged.
 */
package com.example.dymestyandroid.ui

internal fun localAudioDurationMs(path: String): Int? = readLocalAudioDurationMs(path)
