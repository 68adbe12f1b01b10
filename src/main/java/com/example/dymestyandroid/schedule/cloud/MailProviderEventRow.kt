/*
 * Carries one event's id with a dtStampMillis that may be null.
 */
package com.example.dymestyandroid.schedule.cloud

data class MailProviderEventRow(
    val eventId: Long,
    val dtStampMillis: Long?,
)
