package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

// --- Messages ---
data class UserMessageDTO(
    val id: Long,
    val uid: Long,
    val title: String,
    val body: String,
    val type: String?,
    @SerializedName(value = "extra_json", alternate = ["extraJson"])
    val extraJson: String?,
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String?,
    @SerializedName(value = "read_at", alternate = ["readAt"])
    val readAt: String?,
    @SerializedName(value = "is_read", alternate = ["read", "isRead"])
    val isRead: Boolean
)
