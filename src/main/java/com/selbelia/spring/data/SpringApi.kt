/*
 * Declares the app's HTTP contract with the backend as a Retrofit interface: each suspend method
 * is one endpoint, and Retrofit builds the request from the annotations and decodes the response
 * body into the declared return type. Paths have no leading slash, so they resolve against the
 * base URL the Retrofit instance was built with. A non-2xx status surfaces to the calling
 * coroutine as a thrown exception, not as a returned value. Some calls belong together: audio
 * assets are reserved with createAudioUpload and finalized by asset id with completeAudioUpload,
 * and live room membership uses one path and one body type for joining, heartbeats and leaving,
 * told apart only by HTTP verb.
 */
package com.selbelia.spring.data

import kotlinx.serialization.json.JsonElement
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SpringApi {
    /**
     * Unlike every other endpoint here, this path carries no version prefix.
     */
    @GET("health")
    suspend fun health(): ApiHealthResponse

    /**
     * Register, login, Google login and refresh all return ApiAuthResponse, so every way of
     * obtaining a session can be handled by the same code.
     */
    @POST("v1/auth/register")
    suspend fun register(@Body request: ApiRegisterRequest): ApiAuthResponse

    @POST("v1/auth/login")
    suspend fun login(@Body request: ApiLoginRequest): ApiAuthResponse

    @POST("v1/auth/google")
    suspend fun googleLogin(@Body request: ApiGoogleLoginRequest): ApiAuthResponse

    @POST("v1/auth/refresh")
    suspend fun refresh(@Body request: ApiRefreshRequest): ApiAuthResponse

    /**
     * Takes no id or body, so nothing in this call chooses which session is revoked.
     */
    @POST("v1/auth/sessions/revoke")
    suspend fun revokeSession(): ApiMutationResponse

    @GET("v1/users/me")
    suspend fun me(): ApiUserResponse

    /**
     * The cursor is a non-null String, so a value must be passed even for the first page; compare
     * talkComments, where a null cursor is left out of the query.
     */
    @GET("v1/users/search")
    suspend fun searchUsers(
        @Query("q") query: String,
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): ApiPublicUserPageResponse

    /**
     * Same cursor and limit paging as searchUsers, with the user id placed in the path.
     */
    @GET("v1/users/{userId}/followers")
    suspend fun followers(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): ApiPublicUserPageResponse

    @GET("v1/users/{userId}/following")
    suspend fun following(
        @Path("userId") userId: String,
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): ApiPublicUserPageResponse

    @PUT("v1/users/me/username")
    suspend fun setUsername(@Body request: ApiSetUsernameRequest): ApiUserResponse

    @PATCH("v1/users/me")
    suspend fun updateMe(@Body request: ApiUpdateUserRequest): ApiUserResponse

    /**
     * The raw RequestBody is sent as is, with no multipart wrapping, so the image's content type
     * must come from the body itself.
     */
    @PUT("v1/users/me/avatar")
    suspend fun uploadProfileAvatar(@Body image: RequestBody): ApiUserResponse

    @GET("v1/users/me/live-recordings")
    suspend fun myLiveRecordings(): ApiLiveRecordingsResponse

    @GET("v1/users/me/live-recordings/{roomId}/download-url")
    suspend fun liveRecordingDownloadUrl(@Path("roomId") roomId: String): ApiLiveRecordingDownloadUrlResponse

    /**
     * Has no declared return type, so it returns Unit and any response body is ignored.
     */
    @DELETE("v1/users/me/live-recordings/{roomId}")
    suspend fun deleteLiveRecording(@Path("roomId") roomId: String)

    /**
     * The kind string becomes a path segment, and Retrofit URL-encodes it there.
     */
    @GET("v1/feed/{kind}")
    suspend fun feed(@Path("kind") kind: String): ApiFeedResponse

    @POST("v1/casts")
    suspend fun createCast(@Body request: ApiCreateCastRequest): ApiMutationResponse

    @DELETE("v1/casts/{castId}")
    suspend fun deleteCast(@Path("castId") castId: String): ApiMutationResponse

    @POST("v1/casts/covers")
    suspend fun uploadCastCover(@Body image: RequestBody): ApiCastCoverUploadResponse

    /**
     * The Idempotency-Key header lets the server recognize repeats, so retries of one like action
     * should reuse the same key rather than mint a new one.
     */
    @POST("v1/casts/{castId}/likes")
    suspend fun likeCast(
        @Path("castId") castId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiMutationResponse

    @DELETE("v1/casts/{castId}/likes")
    suspend fun unlikeCast(
        @Path("castId") castId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiMutationResponse

    @POST("v1/casts/{castId}/saves")
    suspend fun saveCast(@Path("castId") castId: String): ApiMutationResponse

    @DELETE("v1/casts/{castId}/saves")
    suspend fun unsaveCast(@Path("castId") castId: String): ApiMutationResponse

    @POST("v1/casts/{castId}/replies")
    suspend fun replyCast(
        @Path("castId") castId: String,
        @Body request: ApiSocialReplyRequest,
    ): ApiMutationResponse

    /**
     * Carries an idempotency key like the like calls, and returns the play count instead of a
     * generic mutation result.
     */
    @POST("v1/casts/{castId}/plays")
    suspend fun recordCastPlay(
        @Path("castId") castId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiCastPlayCountResponse

    /**
     * When a Kotlin caller omits limit, the default of 100 is filled in before Retrofit sees the
     * call, so the request still carries limit=100.
     */
    @GET("v1/casts/{castId}/replies")
    suspend fun castReplies(
        @Path("castId") castId: String,
        @Query("limit") limit: Int = 100,
    ): ApiCastReplyPageResponse

    /**
     * Retrofit drops a null query parameter, so a first-page call with cursor left null sends only
     * limit.
     */
    @GET("v1/talks/{talkId}/comments")
    suspend fun talkComments(
        @Path("talkId") talkId: String,
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String? = null,
    ): ApiTalkCommentPageResponse

    @GET("v1/talks/{talkId}/voice-replies")
    suspend fun talkVoiceReplies(
        @Path("talkId") talkId: String,
        @Query("limit") limit: Int,
    ): ApiTalkVoiceReplyPageResponse

    @POST("v1/talks")
    suspend fun createTalk(@Body request: ApiCreateTalkRequest): ApiMutationResponse

    /**
     * PATCH reuses the creation body type, so an update sends the same fields that creation sends.
     */
    @PATCH("v1/talks/{talkId}")
    suspend fun updateTalk(
        @Path("talkId") talkId: String,
        @Body request: ApiCreateTalkRequest,
    ): ApiMutationResponse

    @DELETE("v1/talks/{talkId}")
    suspend fun deleteTalk(@Path("talkId") talkId: String): ApiMutationResponse

    @POST("v1/talks/covers")
    suspend fun uploadTalkCover(@Body image: RequestBody): ApiTalkCoverUploadResponse

    @POST("v1/talks/{talkId}/likes")
    suspend fun likeTalk(
        @Path("talkId") talkId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiMutationResponse

    @DELETE("v1/talks/{talkId}/likes")
    suspend fun unlikeTalk(
        @Path("talkId") talkId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiMutationResponse

    /**
     * Returns the created comment itself, so the caller can show it without fetching the list
     * again.
     */
    @POST("v1/talks/{talkId}/comments")
    suspend fun createTalkComment(
        @Path("talkId") talkId: String,
        @Body request: ApiCreateTalkCommentRequest,
    ): ApiTalkCommentResponse

    @DELETE("v1/talks/{talkId}/comments/{commentId}")
    suspend fun deleteTalkComment(
        @Path("talkId") talkId: String,
        @Path("commentId") commentId: String,
    ): ApiMutationResponse

    /**
     * Idempotency-keyed like the other counting calls, and it returns the updated visit count.
     */
    @POST("v1/talks/{talkId}/visits")
    suspend fun recordTalkVisit(
        @Path("talkId") talkId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): ApiTalkVisitCountResponse

    @POST("v1/talks/{talkId}/voice-replies")
    suspend fun createTalkVoiceReply(
        @Path("talkId") talkId: String,
        @Body request: ApiCreateTalkVoiceReplyRequest,
    ): ApiTalkVoiceReplyResponse

    /**
     * The response is a bare JSON array with no cursor, so each call returns the whole list the
     * server sends.
     */
    @GET("v1/fanboard/{ownerId}")
    suspend fun fanBoardPosts(@Path("ownerId") ownerId: String): List<ApiFanBoardPostResponse>

    @POST("v1/fanboard/{ownerId}")
    suspend fun createFanBoardPost(
        @Path("ownerId") ownerId: String,
        @Body request: ApiFanBoardPostRequest,
    ): ApiFanBoardPostResponse

    @DELETE("v1/fanboard/{ownerId}/posts/{postId}")
    suspend fun deleteFanBoardPost(
        @Path("ownerId") ownerId: String,
        @Path("postId") postId: String,
    ): ApiMutationResponse

    /**
     * The cursor is again non-null, as in the user list endpoints.
     */
    @GET("v1/notifications")
    suspend fun notifications(
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): ApiNotificationPageResponse

    @GET("v1/notifications/unread-count")
    suspend fun unreadNotificationCount(): ApiUnreadNotificationCountResponse

    @PUT("v1/notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiNotificationMutationResponse

    @PUT("v1/notifications/{notificationId}/read")
    suspend fun markNotificationRead(
        @Path("notificationId") notificationId: String,
    ): ApiNotificationMutationResponse

    @PUT("v1/notifications/fcm-token")
    suspend fun registerFcmToken(@Body request: ApiFcmTokenRequest): ApiMutationResponse

    @HTTP(method = "DELETE", path = "v1/notifications/fcm-token", hasBody = true)
    suspend fun removeFcmToken(@Body request: ApiFcmTokenRequest): ApiMutationResponse

    @POST("v1/social/follows/{userId}")
    suspend fun follow(@Path("userId") userId: String): ApiMutationResponse

    @DELETE("v1/social/follows/{userId}")
    suspend fun unfollow(@Path("userId") userId: String): ApiMutationResponse

    @POST("v1/social/blocks/{userId}")
    suspend fun block(@Path("userId") userId: String): ApiMutationResponse

    @DELETE("v1/social/blocks/{userId}")
    suspend fun unblock(@Path("userId") userId: String): ApiMutationResponse

    @GET("v1/users/{userId}")
    suspend fun publicProfile(@Path("userId") userId: String): ApiPublicUserResponse

    @GET("v1/users/{userId}/voice-profile")
    suspend fun voiceProfile(@Path("userId") userId: String): ApiVoiceProfileResponse

    @PUT("v1/users/me/voice-profile")
    suspend fun setVoiceProfile(@Body request: ApiSetVoiceProfileRequest): ApiVoiceProfileResponse

    @GET("v1/users/{userId}/voice-character-votes")
    suspend fun voiceCharacterVotes(@Path("userId") userId: String): ApiVoiceCharacterVoteSummaryResponse

    /**
     * PUT replaces the caller's vote and returns the new summary, so no follow-up GET is needed.
     */
    @PUT("v1/users/{userId}/voice-character-votes")
    suspend fun setVoiceCharacterVote(
        @Path("userId") userId: String,
        @Body request: ApiSetVoiceCharacterVoteRequest,
    ): ApiVoiceCharacterVoteSummaryResponse

    @GET("v1/wallet")
    suspend fun wallet(): ApiWalletResponse

    @POST("v1/wallet/gifts")
    suspend fun sendGift(@Body request: ApiGiftRequest): ApiGiftResponse

    @GET("v1/ranking/weekly")
    suspend fun weeklyRankings(): ApiWeeklyRankingsResponse

    /**
     * Returns the upload reservation; AudioUploadRequestBody takes its contentType as the media
     * type of the streamed file.
     */
    @POST("v1/media/audio/uploads")
    suspend fun createAudioUpload(@Body request: ApiCreateAudioUploadRequest): ApiAudioUploadResponse

    /**
     * Finalizes the asset named in the path; audioPlayback below takes the same asset id.
     */
    @POST("v1/media/audio/{assetId}/complete")
    suspend fun completeAudioUpload(@Path("assetId") assetId: String): ApiAudioAssetResponse

    @GET("v1/media/audio/{assetId}/playback")
    suspend fun audioPlayback(@Path("assetId") assetId: String): ApiAudioPlaybackResponse

    @GET("v1/live/rooms/{roomId}/messages")
    suspend fun liveMessages(@Path("roomId") roomId: String): ApiLiveMessagePageResponse

    @GET("v1/live/rooms/{roomId}/members")
    suspend fun liveRoomMembers(@Path("roomId") roomId: String): ApiLiveRoomMembersResponse

    /**
     * Like and unlike both return the room's like state, as the GET below does.
     */
    @POST("v1/live/rooms/{roomId}/likes")
    suspend fun likeLiveRoom(@Path("roomId") roomId: String): ApiLiveLikesResponse

    @DELETE("v1/live/rooms/{roomId}/likes")
    suspend fun unlikeLiveRoom(@Path("roomId") roomId: String): ApiLiveLikesResponse

    @GET("v1/live/rooms/{roomId}/likes")
    suspend fun liveRoomLikes(@Path("roomId") roomId: String): ApiLiveLikesResponse

    @PUT("v1/live/rooms/{roomId}/members/{userId}/role")
    suspend fun setLiveMemberRole(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
        @Body request: ApiLiveMemberRoleRequest,
    ): ApiMutationResponse

    @POST("v1/live/rooms/{roomId}/members/{userId}/kick")
    suspend fun kickLiveMember(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
    ): ApiMutationResponse

    /**
     * The response is a raw map of JSON elements rather than a typed class, so the caller must
     * pick out and convert each field itself.
     */
    @POST("v1/live/rooms")
    suspend fun createLive(@Body request: ApiCreateLiveRequest): Map<String, JsonElement>

    /**
     * The Boolean becomes the text true or false in the query; with the default, every call sends
     * discard_recording=false.
     */
    @POST("v1/live/rooms/{roomId}/end")
    suspend fun endLiveRoom(
        @Path("roomId") roomId: String,
        @Query("discard_recording") discardRecording: Boolean = false,
    ): ApiMutationResponse

    /**
     * The raw image body is sent as is, the same way as the avatar and cover uploads.
     */
    @PUT("v1/live/rooms/{roomId}/cover")
    suspend fun uploadLiveCover(
        @Path("roomId") roomId: String,
        @Body image: RequestBody,
    ): ApiLiveCoverResponse

    @PUT("v1/live/rooms/{roomId}/custom-gift-images")
    suspend fun uploadCustomGiftImage(
        @Path("roomId") roomId: String,
        @Body image: RequestBody,
    ): ApiCustomGiftImageResponse

    @POST("v1/live/rooms/{roomId}/messages")
    suspend fun postLiveMessage(
        @Path("roomId") roomId: String,
        @Body request: ApiLiveMessageRequest,
    ): ApiMutationResponse

    /**
     * Join, heartbeat and leave share this path and the ApiLiveJoinRequest body; POST joins, PUT
     * refreshes presence and DELETE leaves.
     */
    @POST("v1/live/rooms/{roomId}/members")
    suspend fun joinLiveRoom(
        @Path("roomId") roomId: String,
        @Body request: ApiLiveJoinRequest,
    ): ApiLiveJoinResponse

    @PUT("v1/live/rooms/{roomId}/members")
    suspend fun heartbeatLiveRoom(
        @Path("roomId") roomId: String,
        @Body request: ApiLiveJoinRequest,
    ): ApiMutationResponse

    @HTTP(method = "DELETE", path = "v1/live/rooms/{roomId}/members", hasBody = true)
    suspend fun leaveLiveRoom(
        @Path("roomId") roomId: String,
        @Body request: ApiLiveJoinRequest,
    ): ApiMutationResponse

    @PUT("v1/live/rooms/{roomId}/moderation/chat-freeze")
    suspend fun setLiveChatFrozen(
        @Path("roomId") roomId: String,
        @Body request: ApiLiveChatFreezeRequest,
    ): ApiMutationResponse

    @GET("v1/dj-choice/months")
    suspend fun monthlyDjChoices(): ApiDjChoiceMonthsResponse

    /**
     * The admin and public announcement lists decode into the same response type, so one model
     * serves both.
     */
    @GET("v1/admin/announcements")
    suspend fun adminAnnouncements(): List<ApiHomeAnnouncementResponse>

    @POST("v1/admin/announcements")
    suspend fun createAnnouncement(@Body request: ApiHomeAnnouncementRequest): ApiHomeAnnouncementResponse

    @PUT("v1/admin/announcements/{announcementId}")
    suspend fun updateAnnouncement(
        @Path("announcementId") announcementId: String,
        @Body request: ApiHomeAnnouncementRequest,
    ): ApiHomeAnnouncementResponse

    @DELETE("v1/admin/announcements/{announcementId}")
    suspend fun deleteAnnouncement(@Path("announcementId") announcementId: String): ApiMutationResponse

    @GET("v1/announcements")
    suspend fun publicAnnouncements(): List<ApiHomeAnnouncementResponse>

    /**
     * Settings are sent with POST and return only a mutation result, not the stored settings.
     */
    @POST("v1/settings")
    suspend fun updateSettings(@Body request: ApiSettingsRequest): ApiMutationResponse
}
