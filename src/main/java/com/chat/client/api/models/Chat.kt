package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are always sent; the screens fall back to the default colour "#258f83" and
 * empty strings for the rest.
 */
data class Chat(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("year_key") val yearKey: String? = null,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("circle_icon") val circleIcon: String? = null,
    @SerializedName("created_by") val createdBy: Int? = null,
    @SerializedName("message_retention_days") val messageRetentionDays: Int = 0
)
