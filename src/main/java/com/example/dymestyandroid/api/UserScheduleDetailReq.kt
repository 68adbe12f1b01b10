/*
 * Request body holding only a Long id for a schedule detail lookup.
 */
package com.example.dymestyandroid.api

data class UserScheduleDetailReq(
    val id: Long
)
