package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.ui.SpeakerBlock

/** Derived transcript data for the transcript tab. */
data class TranscriptTabDerived(
    val sortedSegments: List<Segment>,
    val blocks: List<SpeakerBlock>,
    val speakerColorIndexMap: Map<String, Int>,
    val listItems: List<TranscriptListItem>,
)
