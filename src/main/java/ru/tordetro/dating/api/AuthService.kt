/*
 * Declares the app's HTTP calls to the dating backend as a Retrofit interface, which ApiService
 * turns into a working client against its base URL. The calls cover sign-up and login,
 * subscriptions, the profile and its photos, browsing users, likes and matches, chat with typing
 * status, location and notifications. Each call is a suspend function that returns a Retrofit
 * Response, so an HTTP error status arrives as a value the caller must check rather than as an
 * exception. Most calls send the session token as the "token" query parameter, while getProfile
 * and updateProfile put it in the Authorization header.
 */
package ru.tordetro.dating.api

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import ru.tordetro.dating.model.AuthResponse
import ru.tordetro.dating.model.CheckSubscriptionResponse
import ru.tordetro.dating.model.CreateSubscriptionResponse
import ru.tordetro.dating.model.LikeResponse
import ru.tordetro.dating.model.LikedUsersResponse
import ru.tordetro.dating.model.LoginRequest
import ru.tordetro.dating.model.MatchesResponse
import ru.tordetro.dating.model.MessagesResponse
import ru.tordetro.dating.model.NearbyRequest
import ru.tordetro.dating.model.NearbyUser
import ru.tordetro.dating.model.NotificationData
import ru.tordetro.dating.model.PhotoResponse
import ru.tordetro.dating.model.ProfileResponse
import ru.tordetro.dating.model.RegisterRequest
import ru.tordetro.dating.model.SendMessageRequest
import ru.tordetro.dating.model.UnlikeResponse
import ru.tordetro.dating.model.UpdateProfileRequest
import ru.tordetro.dating.model.UsersResponse

/**
 * Relative paths such as "login.php" resolve against the base URL, which ends in a slash. The
 * nested data classes are Gson response shapes, not endpoints.
 */
interface AuthService {
    @POST("register.php")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>
    
    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    /**
     * Gson writes the map as a flat JSON object, one key per entry.
     */
    @POST("request_password_reset.php")
    suspend fun requestPasswordReset(@Body request: Map<String, String>): Response<AuthResponse>

    /**
     * Because the token goes in the query string, it is part of the request URL.
     */
    @GET("check_subscription.php")
    suspend fun checkSubscription(@Query("token") token: String): Response<CheckSubscriptionResponse>

    @POST("create_subscription.php")
    suspend fun createSubscription(@Query("token") token: String): Response<CreateSubscriptionResponse>

    @POST("cancel_subscription.php")
    suspend fun cancelSubscription(@Query("token") token: String): Response<AuthResponse>

    @POST("delete_profile.php")
    suspend fun deleteProfile(@Query("token") token: String): Response<AuthResponse>
    
    /**
     * Retrofit sends the string unchanged as the header value, so any prefix the server expects
     * must already be in it.
     */
    @GET("get_profile.php")
    suspend fun getProfile(@Header("Authorization") token: String): Response<ProfileResponse>
    
    // Получение профиля с токеном в URL параметре
    @GET("get_profile.php")
    suspend fun getProfileWithToken(@Query("token") token: String): Response<ProfileResponse>
    
    /**
     * The file part carries its own form name and filename from MultipartBody.Part, while isMain
     * is sent as a part named "is_main".
     */
    @Multipart
    @POST("upload_photo.php")
    suspend fun uploadPhoto(
        @Query("token") token: String,
        @Part file: MultipartBody.Part,
        @Part("is_main") isMain: RequestBody
    ): Response<PhotoResponse>
    
    /**
     * The map becomes a JSON object such as {"key": 5}. deletePhoto below sends its body the same
     * way.
     */
    @POST("set_main_photo.php")
    suspend fun setMainPhoto(@Query("token") token: String, @Body body: Map<String, Int>): Response<AuthResponse>
    @POST("delete_photo.php")
    suspend fun deletePhoto(@Query("token") token: String, @Body body: Map<String, Int>): Response<AuthResponse>

    
    /**
     * Retrofit leaves out any query parameter whose value is null. For example, token "t", gender
     * "female" and every other argument null gives get_users.php?token=t&gender=female, so passing
     * null drops that filter.
     */
    @GET("get_users.php")
    suspend fun getUsers(
        @Query("token") token: String,
        @Query("gender") gender: String?,
        @Query("min_age") minAge: Int?,
        @Query("max_age") maxAge: Int?,
        @Query("city") city: String?,
        @Query("limit") limit: Int?,
        @Query("offset") offset: Int?,
        @Query("min_height") minHeight: Int? = null,
        @Query("max_height") maxHeight: Int? = null,
        @Query("interests") interests: String? = null
    ): Response<UsersResponse>
    
    /**
     * The request is sent as a Gson JSON body, and the token goes in a header rather than the
     * query.
     */
    @POST("update_profile.php")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body request: UpdateProfileRequest
    ): Response<AuthResponse>
    
    // Обновление профиля с токеном в URL параметре
    @POST("update_profile.php")
    suspend fun updateProfileWithToken(
        @Query("token") token: String,
        @Body request: UpdateProfileRequest
    ): Response<AuthResponse>
    
    /**
     * unlikeUser below uses the same pattern of a token query plus a small integer map body.
     */
    @POST("like.php")
    suspend fun likeUser(@Query("token") token: String, @Body request: Map<String, Int>): Response<LikeResponse>

    @POST("unlike.php")
    suspend fun unlikeUser(@Query("token") token: String, @Body request: Map<String, Int>): Response<UnlikeResponse>

    /**
     * The defaults of 20 and 0 apply only when the caller omits the arguments. Passing null
     * removes the parameter from the URL.
     */
    @GET("get_liked_users.php")
    suspend fun getLikedUsers(
        @Query("token") token: String,
        @Query("limit") limit: Int? = 20,
        @Query("offset") offset: Int? = 0
    ): Response<LikedUsersResponse>

    @GET("get_incoming_likes.php")
    suspend fun getIncomingLikes(
        @Query("token") token: String,
        @Query("limit") limit: Int? = 20,
        @Query("offset") offset: Int? = 0
    ): Response<LikedUsersResponse>

    @GET("get_matches.php")
    suspend fun getMatches(@Query("token") token: String): Response<MatchesResponse>

    /**
     * limit and offset have no defaults here, so each caller must pass them, using null to omit
     * them.
     */
    @GET("get_messages.php")
    suspend fun getMessages(
        @Query("token") token: String,
        @Query("match_id") matchId: Int,
        @Query("limit") limit: Int?,
        @Query("offset") offset: Int?
    ): Response<MessagesResponse>

    @POST("send_message.php")
    suspend fun sendMessage(
        @Query("token") token: String,
        @Body body: SendMessageRequest
    ): Response<AuthResponse>

    /**
     * The action string is sent exactly as given.
     */
    @POST("typing.php")
    suspend fun sendTyping(
        @Query("token") token: String,
        @Query("match_id") matchId: Int,
        @Query("action") action: String
    ): Response<AuthResponse>

    @GET("get_typing.php")
    suspend fun getTyping(
        @Query("token") token: String,
        @Query("match_id") matchId: Int
    ): Response<TypingResponse>

    data class TypingResponse(
        val success: Boolean,
        val is_typing: Boolean
    )

    @Multipart
    @POST("upload_chat_photo.php")
    suspend fun uploadChatPhoto(
        @Query("token") token: String,
        @Query("match_id") matchId: Int,
        @Part photo: MultipartBody.Part
    ): Response<AuthResponse>

    // Геолокация: обновить координаты
    @POST("update_location.php")
    suspend fun updateLocation(
        @Query("token") token: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Response<AuthResponse>

    // Геолокация: получить пользователей рядом
    @POST("get_nearby_users.php")
    suspend fun getNearbyUsers(
        @Query("token") token: String,
        @Body body: NearbyRequest
    ): Response<NearbyUsersResponse>

    /**
     * Gson fills fields by reflection, so a missing key leaves the value null, or false for
     * success.
     */
    data class NearbyUsersResponse(
        val success: Boolean,
        val users: List<NearbyUser>? = null,
        val count: Int? = null,
        val error: String? = null
    )

    @GET("get_user_by_id.php")
    suspend fun getUserById(
        @Query("token") token: String,
        @Query("user_id") userId: Int
    ): Response<ProfileResponse>

    // Уведомления
    @GET("get_notifications.php")
    suspend fun getNotifications(@Query("token") token: String): Response<NotificationsResponse>

    /**
     * notifications is null when the key is absent, so callers must handle null as well as an
     * empty list.
     */
    data class NotificationsResponse(
        val success: Boolean,
        val notifications: List<NotificationData>? = null
    )
}
