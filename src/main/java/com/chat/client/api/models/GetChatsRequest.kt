package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

data class GetChatsRequest(
    @SerializedName("action")
    val action: String = "get_chats"
)
