/*
 * Declares the Retrofit endpoints of the chat backend, each a suspend call that POSTs to the same
 * chat.php path and returns the deserialized response. Because the path is shared, the path alone
 * doesn't tell the operations apart: the three multipart uploads add an action query parameter,
 * and the others rely on what their body carries. Typed request models are used for login, chats,
 * messages, sending and session checks, while the remaining calls take a raw JsonObject that the
 * caller fills in.
 */
package com.chat.client.api

import com.chat.client.api.models.AvailableChatsResponse
import com.chat.client.api.models.AvatarResponse
import com.chat.client.api.models.ChangePasswordResponse
import com.chat.client.api.models.ChatAvatarResponse
import com.chat.client.api.models.ChatsResponse
import com.chat.client.api.models.CheckSessionRequest
import com.chat.client.api.models.CheckSessionResponse
import com.chat.client.api.models.CirclesResponse
import com.chat.client.api.models.GenericResponse
import com.chat.client.api.models.GetChatsRequest
import com.chat.client.api.models.GetMessagesRequest
import com.chat.client.api.models.LoginRequest
import com.chat.client.api.models.LoginResponse
import com.chat.client.api.models.MessagesResponse
import com.chat.client.api.models.MyJournalsResponse
import com.chat.client.api.models.RegisterCheckResponse
import com.chat.client.api.models.RegisterCompleteResponse
import com.chat.client.api.models.RegisterVerifyResponse
import com.chat.client.api.models.ScheduleLinkResponse
import com.chat.client.api.models.SendMessageRequest
import com.chat.client.api.models.SendMessageResponse
import com.chat.client.api.models.UploadFileResponse
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

// ═══════════════════════════════════════════════════════
//  СЕРВИС
// ═══════════════════════════════════════════════════════
interface ChatApiService {

    /**
     * Retrofit throws on non-2xx statuses and on bodies the converter can't read, so callers must
     * catch rather than expect a null.
     */
    @POST("chat.php")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * Raw JsonObject bodies get no type checking, so a wrong or missing field only shows up in the
     * server's reply.
     */
    @POST("chat.php")
    suspend fun registerCheck(@Body body: JsonObject): RegisterCheckResponse

    @POST("chat.php")
    suspend fun registerVerify(@Body body: JsonObject): RegisterVerifyResponse

    @POST("chat.php")
    suspend fun registerComplete(@Body body: JsonObject): RegisterCompleteResponse

    @POST("chat.php")
    suspend fun getChats(@Body request: GetChatsRequest): ChatsResponse

    @POST("chat.php")
    suspend fun getMessages(@Body request: GetMessagesRequest): MessagesResponse

    @POST("chat.php")
    suspend fun sendMessage(@Body request: SendMessageRequest): SendMessageResponse

    @POST("chat.php")
    suspend fun checkSession(@Body request: CheckSessionRequest): CheckSessionResponse

    @POST("chat.php")
    suspend fun getAvailableChats(@Body body: JsonObject): AvailableChatsResponse

    @POST("chat.php")
    suspend fun getMyJournals(@Body body: JsonObject): MyJournalsResponse

    @POST("chat.php")
    suspend fun getCircles(@Body body: JsonObject): CirclesResponse

    @POST("chat.php")
    suspend fun joinChat(@Body body: JsonObject): GenericResponse

    @POST("chat.php")
    suspend fun createChat(@Body body: JsonObject): GenericResponse

    @POST("chat.php")
    suspend fun editChat(@Body body: JsonObject): GenericResponse

    @POST("chat.php")
    suspend fun changePassword(@Body body: JsonObject): ChangePasswordResponse

    @Multipart
    @POST("chat.php?action=upload_avatar")
    suspend fun uploadAvatar(
        @Part avatar: MultipartBody.Part
    ): AvatarResponse

    @POST("chat.php")
    suspend fun deleteAvatar(@Body body: JsonObject): GenericResponse

    /**
     * The room id travels as a separate form part beside the image, not in a JSON body, so the
     * caller must wrap it in its own named part.
     */
    @Multipart
    @POST("chat.php?action=upload_chat_avatar")
    suspend fun uploadChatAvatar(
        @Part avatar: MultipartBody.Part,
        @Part roomId: MultipartBody.Part
    ): ChatAvatarResponse

    @POST("chat.php")
    suspend fun deleteChatAvatar(@Body body: JsonObject): GenericResponse

    /**
     * Attaching a file to a message takes two steps: this upload returns a response the caller
     * then uses when sending the message.
     */
    @Multipart
    @POST("chat.php?action=upload_message_file")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part roomId: MultipartBody.Part
    ): UploadFileResponse

    @POST("chat.php")
    suspend fun getScheduleLink(@Body body: JsonObject): ScheduleLinkResponse
}
