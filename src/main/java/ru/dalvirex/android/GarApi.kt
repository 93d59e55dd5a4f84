/*
 * Declares the Retrofit endpoints of the chat server, relative to the base URL the caller
 * supplies. The three auth calls return Tokens and take no header. Every other call takes an
 * Authorization string that the caller builds as "Bearer " plus the access token. Each method
 * returns an unexecuted Call, which the caller must execute or enqueue.
 */
package ru.dalvirex.android

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface GarApi {
    @POST("auth/register") fun register(@Body body: Registration): Call<Tokens>
    @POST("auth/login") fun login(@Body body: Credentials): Call<Tokens>
    @POST("auth/refresh") fun refresh(@Body body: RefreshRequest): Call<Tokens>

    @GET("users/search") fun searchUsers(
        @Header("Authorization") bearer: String,
        @Query("q") query: String
    ): Call<List<FoundUser>>

    @PATCH("users/me") fun updateProfile(
        @Header("Authorization") bearer: String,
        @Body body: ProfileUpdate
    ): Call<User>

    /**
     * This is a multipart request, so the supplied part must carry its own form name and the
     * file's content type.
     */
    @Multipart
    @PUT("users/me/avatar") fun uploadAvatar(
        @Header("Authorization") bearer: String,
        @Part file: MultipartBody.Part
    ): Call<User>

    @DELETE("users/me/avatar") fun deleteAvatar(
        @Header("Authorization") bearer: String
    ): Call<User>

    @GET("chats") fun chats(@Header("Authorization") bearer: String): Call<List<Chat>>

    @POST("chats/direct") fun createDirectChat(
        @Header("Authorization") bearer: String,
        @Body body: DirectChatRequest
    ): Call<Chat>

    /**
     * Retrofit substitutes the id into the URL path and escapes it.
     */
    @GET("chats/{id}/messages") fun messages(
        @Header("Authorization") bearer: String,
        @Path("id") id: String
    ): Call<List<Message>>

    @POST("chats/{id}/messages") fun send(
        @Header("Authorization") bearer: String,
        @Path("id") id: String,
        @Body body: NewMessage
    ): Call<Message>

    @POST("chats/{id}/read") fun markRead(
        @Header("Authorization") bearer: String,
        @Path("id") id: String
    ): Call<ReadResult>

    /**
     * Uses PUT with the device's push token; the messaging service calls it for new or resent
     * tokens.
     */
    @PUT("devices/push-token") fun registerPushToken(
        @Header("Authorization") bearer: String,
        @Body body: PushTokenRequest
    ): Call<PushTokenResult>

    @HTTP(method = "DELETE", path = "devices/push-token", hasBody = true)
    fun unregisterPushToken(
        @Header("Authorization") bearer: String,
        @Body body: PushTokenRequest
    ): Call<PushTokenResult>
}
