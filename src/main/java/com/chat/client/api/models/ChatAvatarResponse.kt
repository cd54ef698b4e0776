package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class ChatAvatarResponse(
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    @SerializedName("error")
    val error: String? = null
)
