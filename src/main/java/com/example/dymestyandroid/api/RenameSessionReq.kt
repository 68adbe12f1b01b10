/*
 * Body pairing a chat session id with the new title to give it.
 */
package com.example.dymestyandroid.api

data class RenameSessionReq(
    val sessionId: String,
    val title: String
)
