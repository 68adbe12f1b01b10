package com.example.dymestyandroid.ui

/** Сигнатура события по интервалу и названию. */
internal data class CalendarEventFingerprintKey(val begin: Long, val end: Long, val allDay: Boolean, val titleNorm: String)
