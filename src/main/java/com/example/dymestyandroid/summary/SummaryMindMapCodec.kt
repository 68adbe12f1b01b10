/*
 * Converts a SummaryMindMap to and from JSON with Gson, returning null when serialization or
 * parsing throws. A null or blank input decodes to null.
 */
package com.example.dymestyandroid.summary

import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.isRenderable
import com.google.gson.Gson

object SummaryMindMapCodec {

    private val gson = Gson()

    fun encode(mindMap: SummaryMindMap): String? =
        runCatching { gson.toJson(mindMap) }.getOrNull()

    fun decode(json: String?): SummaryMindMap? {
        val raw = json?.trim().orEmpty()
        if (raw.isBlank()) return null
        return runCatching { gson.fromJson(raw, SummaryMindMap::class.java) }.getOrNull()
    }

    fun isDisplayable(mindMap: SummaryMindMap): Boolean =
        mindMap.isRenderable()
}
