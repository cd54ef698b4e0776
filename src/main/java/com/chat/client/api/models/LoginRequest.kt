package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("action")
    val action: String = "login",
    @SerializedName("login")
    val login: String,
    @SerializedName("password")
    val password: String
)
