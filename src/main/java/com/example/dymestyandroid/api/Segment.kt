/*
 * One timed transcript piece with start, end, speaker and text; the JSON key speaker_id maps to
 * speakerId.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class Segment(
    @SerializedName("end")
    val end: Double,
    @SerializedName("speaker_id")
    val speakerId: String,
    @SerializedName("start")
    val start: Double,
    val text: String
)
