package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class AvailableChatsResponse(
    @SerializedName("chats")
    val chats: List<AvailableChat>? = null,
    @SerializedName("error")
    val error: String? = null
)
