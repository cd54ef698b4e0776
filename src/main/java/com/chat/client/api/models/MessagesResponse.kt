package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class MessagesResponse(
    @SerializedName("messages")
    val messages: List<Message>? = null,
    @SerializedName("error")
    val error: String? = null
)
