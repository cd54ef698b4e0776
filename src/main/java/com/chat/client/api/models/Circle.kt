package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * A circle open for registration; its id is the journal entry that registration checks against.
 */
data class Circle(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("institution") val institution: String? = null,
    @SerializedName("circle_name") val circleName: String? = null
)
