package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * lastId 0 asks for the whole history; a higher one for the messages after it.
 */
data class GetMessagesRequest(
    @SerializedName("action")
    val action: String = "get_messages",
    @SerializedName("room_id")
    val roomId: Int,
    @SerializedName("last_id")
    val lastId: Int = 0
)
