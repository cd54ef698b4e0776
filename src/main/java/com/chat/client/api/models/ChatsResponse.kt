package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class ChatsResponse(
    @SerializedName("chats")
    val chats: List<Chat>? = null,
    @SerializedName("error")
    val error: String? = null
)
