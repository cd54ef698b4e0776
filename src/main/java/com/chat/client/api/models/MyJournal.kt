/*
 * Describes one journal as Gson reads it from JSON; each field maps a snake_case key, stays null
 * when that key is absent, and groups holds plain strings.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

data class MyJournal(
    @SerializedName("year_key")
    val yearKey: String? = null,
    @SerializedName("circle_name")
    val circleName: String? = null,
    @SerializedName("year_start")
    val yearStart: String? = null,
    @SerializedName("year_end")
    val yearEnd: String? = null,
    @SerializedName("circle_icon")
    val circleIcon: String? = null,
    @SerializedName("groups")
    val groups: List<String>? = null
)
