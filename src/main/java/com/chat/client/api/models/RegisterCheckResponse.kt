/*
 * Holds the server's reply to a registration check: student details, a search field and a
 * question, while isDateField is a plain Boolean that reads false unless sent.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class RegisterCheckResponse(
    @SerializedName("student_name")
    val studentName: String? = null,
    @SerializedName("circle_name")
    val circleName: String? = null,
    @SerializedName("student_group")
    val studentGroup: String? = null,
    @SerializedName("search_field")
    val searchField: String? = null,
    @SerializedName("question")
    val question: String? = null,
    @SerializedName("is_date_field")
    val isDateField: Boolean = false,
    @SerializedName("error")
    val error: String? = null
)
