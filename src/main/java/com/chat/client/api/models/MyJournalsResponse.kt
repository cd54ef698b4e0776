/*
 * Wraps a list of journals together with an optional server error message.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class MyJournalsResponse(
    @SerializedName("journals")
    val journals: List<MyJournal>? = null,
    @SerializedName("error")
    val error: String? = null
)
