/*
 * Registration verification reply holding a status string and an optional error.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class RegisterVerifyResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("error")
    val error: String? = null
)
