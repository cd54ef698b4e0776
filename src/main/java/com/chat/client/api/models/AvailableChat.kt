package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

data class AvailableChat(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("circle_icon") val circleIcon: String? = null
)
