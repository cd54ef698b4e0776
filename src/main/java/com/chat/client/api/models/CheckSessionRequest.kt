package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only the action travels; the session cookie tells the server who asks.
 */
data class CheckSessionRequest(
    @SerializedName("action")
    val action: String = "check_session"
)
