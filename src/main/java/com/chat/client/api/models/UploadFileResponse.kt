/*
 * Upload reply where ok is a nullable Boolean, so a missing key reads null rather than false; the
 * file fields mirror those in SendMessageRequest.
 */
package com.chat.client.api.models

import com.google.gson.annotations.SerializedName

class UploadFileResponse(
    @SerializedName("ok")
    val ok: Boolean? = null,
    @SerializedName("file_url")
    val fileUrl: String? = null,
    @SerializedName("file_name")
    val fileName: String? = null,
    @SerializedName("file_type")
    val fileType: String? = null,
    @SerializedName("file_size")
    val fileSize: Long? = null,
    @SerializedName("error")
    val error: String? = null
)
