package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class LoginResponse(
    @SerializedName("user")
    val user: User? = null,
    @SerializedName("error")
    val error: String? = null
)
