/*
 * Registration completion reply: the created user, added chats kept as untyped JSON values, and an
 * optional error.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class RegisterCompleteResponse(
    @SerializedName("user")
    val user: User? = null,
    @SerializedName("added_chats")
    val addedChats: List<Any>? = null,
    @SerializedName("error")
    val error: String? = null
)
