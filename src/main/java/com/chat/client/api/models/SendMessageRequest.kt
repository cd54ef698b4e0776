/*
 * Request body for sending a message; action defaults to "send_message", roomId has no default and
 * must be given, and the file fields default to null, which Gson omits by default.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("action")
    val action: String = "send_message",
    @SerializedName("room_id")
    val roomId: Int,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("file_url")
    val fileUrl: String? = null,
    @SerializedName("file_name")
    val fileName: String? = null,
    @SerializedName("file_type")
    val fileType: String? = null,
    @SerializedName("file_size")
    val fileSize: Long? = null
)
