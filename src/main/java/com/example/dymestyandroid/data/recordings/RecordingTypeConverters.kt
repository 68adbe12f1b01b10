/*
 * Room converters that store a list of Segment as a Gson JSON string and read it back.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.TypeConverter
import com.example.dymestyandroid.api.Segment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RecordingTypeConverters {
    private val gson = Gson()
    
    @TypeConverter
    fun transcribeSegmentsToJson(value: List<Segment>?): String? {
        return value?.let { gson.toJson(it) }
    }
    
    @TypeConverter
    fun jsonToTranscribeSegments(value: String?): List<Segment>? {
        // Null or blank text reads back as null; an empty list is written as "[]" and returns as
        // an empty list.
        if (value.isNullOrBlank()) {
            return null
        }
        val type = object : TypeToken<List<Segment>>() {}.type
        return gson.fromJson(value, type)
    }
}
