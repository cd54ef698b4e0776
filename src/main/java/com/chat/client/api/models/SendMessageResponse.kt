/*
 * Reply to a sent message, with a status string and an optional error.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class SendMessageResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("error")
    val error: String? = null
)
