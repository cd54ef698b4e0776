package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * createdAt comes as "yyyy-MM-dd HH:mm:ss". The file fields are set only on messages with an
 * attachment.
 */
data class Message(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_avatar") val userAvatar: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("file_url") val fileUrl: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_type") val fileType: String? = null
)
