/*
 * Reply carrying a schedule link string and an optional error message.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class ScheduleLinkResponse(
    @SerializedName("link")
    val link: String? = null,
    @SerializedName("error")
    val error: String? = null
)
