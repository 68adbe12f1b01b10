package com.example.dymestyandroid.calendar

/** Origin of a locally stored event. */
enum class ImportedScheduleSource { GOOGLE, OUTLOOK }
