/*
 * User profile as Gson reads it; userId defaults to 0 and name and login to empty strings, while
 * the remaining text fields stay null when absent.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

/**
 * isAdmin has no backing field, so it is recomputed on each read and any raw value other than 1,
 * such as 0 or 2, gives false.
 */
data class User(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("login") val login: String = "",
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_admin") val isAdminRaw: Int = 0
) {
    // The server sends the admin flag as an integer, 1 meaning admin.
    val isAdmin: Boolean get() = isAdminRaw == 1
}
