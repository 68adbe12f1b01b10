/*
 * One session's id, title, chat type, audio record id and last-message time.
 */
package com.example.dymestyandroid.api

data class SessionList(
    val sessionId:String,
    val title:String,
    val chatType:String,
    val audioRecordId:Int,
    val lastMessageAt:String
)
