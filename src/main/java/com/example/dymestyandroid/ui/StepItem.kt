/*
 * One step entry with a title, a description and a video int; only index can be reassigned.
 */
package com.example.dymestyandroid.ui

internal data class StepItem(var index: String, val title: String, val desc: String, val video: Int)
