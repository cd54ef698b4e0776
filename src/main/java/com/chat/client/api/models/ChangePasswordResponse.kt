package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class ChangePasswordResponse(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("error")
    val error: String? = null
)
