package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class CirclesResponse(
    @SerializedName("circles")
    val circles: List<Circle>? = null,
    @SerializedName("error")
    val error: String? = null
)
