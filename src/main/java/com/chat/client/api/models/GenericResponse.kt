package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * roomId is filled only by create_chat.
 */
class GenericResponse(
    @SerializedName("room_id")
    val roomId: Int? = null,
    @SerializedName("error")
    val error: String? = null
)
