package com.rennorio.blebridge.rec

import java.io.File

/** Seal of one finalized session. */
private data class FinalizeSeal(
    val sessionStart: Long,
    val sid: String,
    val segs: List<File>,
    val salvagedStop: Boolean,
)
