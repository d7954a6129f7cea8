/*
 * The app's client of its backend, SpringBackendRepository, and the helpers that shape how it talks
 * to the backend. They decide whether a 401 response earns
 * one token refresh and whether a request URL shares the configured API origin closely enough to
 * carry the bearer token. They also pull a readable message out of a JSON error envelope and check
 * an app update manifest before its APK link is used.
 */
package com.selbelia.spring.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.selbelia.spring.BuildConfig
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

private val apiErrorJson = Json {
    ignoreUnknownKeys = true
}

fun shouldAttemptUnauthorizedRefresh(
    status: Int,
    path: String,
    alreadyRetried: Boolean,
    hasRefreshToken: Boolean,
): Boolean {
    // Excluding the refresh path means a 401 from the refresh call itself returns false, so a
    // rejected refresh cannot trigger another refresh.
    return status == 401 &&
        !path.endsWith("/v1/auth/refresh") &&
        !alreadyRetried &&
        hasRefreshToken
}

fun apiAuthorizationHeader(
    accessToken: String?,
    apiBaseUrl: String,
    requestUrl: String,
): String? {
    val token = accessToken?.takeIf { it.isNotBlank() } ?: return null
    val request = java.net.URI(requestUrl)
    val configured = java.net.URI(apiBaseUrl)
    if (!request.isAbsolute ||
        !request.scheme.equals(configured.scheme, ignoreCase = true) ||
        !request.host.equals(configured.host, ignoreCase = true) ||
        request.port != configured.port
    ) {
        return null
    }
    return "Bearer $token"
}

private fun OkHttpClient.Builder.bypassProxyForLoopback(): OkHttpClient.Builder {
    // Wrap the default selector, when one exists, so loopback targets can skip the proxy.
    val systemSelector = ProxySelector.getDefault()
    if (systemSelector != null) proxySelector(LoopbackBypassingProxySelector(systemSelector))
    return this
}

private val APP_UPDATE_MANIFEST_URL = BuildConfig.APP_UPDATE_MANIFEST_URL
private const val APP_UPDATE_HOST = "app-backend.example"
private const val MAX_APP_UPDATE_MANIFEST_BYTES = 16 * 1024L

fun parseApiErrorMessage(body: String): String? {
    return try {
        // Unknown keys are ignored, and a body without an "error" object returns null.
        val error = apiErrorJson.decodeFromString<ApiErrorEnvelope>(body).error ?: return null
        error.message
            ?.takeIf { it.isNotBlank() }
            ?.removePrefix(if (error.code == "conflict") "conflict: " else "")
            ?.takeIf { it.isNotBlank() }
    } catch (exception: SerializationException) {
        Log.w("SpringBackendRepository", "Could not decode API error response", exception)
        null
    }
}

/**
 * Accept the update only when the APK is hosted at the expected HTTPS path on
 * the official update host.
 */
@Throws(IOException::class)
fun validateAppUpdateManifest(manifest: ApiAppUpdateManifest): ApiAppUpdateManifest {
    val url = manifest.apkUrl.toHttpUrlOrNull()
        ?: throw IOException("App update manifest has an invalid APK URL.")
    val valid = manifest.versionCode > 0 &&
        manifest.versionName.isNotBlank() && manifest.versionName.length <= 32 &&
        manifest.sha256.matches(Regex("[a-f0-9]{64}")) &&
        url.scheme == "https" && url.host == APP_UPDATE_HOST && url.port == 443 &&
        url.encodedPath == "/downloads/spring-android.apk" && url.username.isEmpty() && url.password.isEmpty()
    if (!valid) throw IOException("App update manifest contains invalid release metadata.")
    // The copy stores the URL in HttpUrl's canonical string form.
    return manifest.copy(apkUrl = url.toString())
}

/**
 * Every backend call of the app. Calls run on the SpringApi Retrofit interface; a 401 earns one
 * refresh of the stored session and one retry, and a rejected refresh reports onSessionExpired.
 */
class SpringBackendRepository(
    val context: Context,
    private val onSessionExpired: () -> Unit = {},
) {
    private val apiBaseUrl = BuildConfig.API_BASE_URL
    val session = SpringSessionStore(context)
    private val refreshFlight = SessionRefreshSingleFlight<ApiAuthResponse>()
    private val httpClient = OkHttpClient.Builder()
        .bypassProxyForLoopback()
        .addInterceptor { chain ->
            val request = chain.request()
            val header = apiAuthorizationHeader(session.accessToken, apiBaseUrl, request.url.toString())
            chain.proceed(
                if (header == null) request else request.newBuilder().header("Authorization", header).build(),
            )
        }
        .build()
    private val api: SpringApi = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(httpClient)
        .addConverterFactory(apiJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(SpringApi::class.java)
    val liveSocket = SpringRealtimeSocketClient(apiBaseUrl, httpClient)

    private suspend fun <T> call(block: suspend SpringApi.() -> T): T {
        val sentToken = session.accessToken
        try {
            return api.block()
        } catch (error: HttpException) {
            val path = error.response()?.raw()?.request?.url?.encodedPath.orEmpty()
            if (!shouldAttemptUnauthorizedRefresh(error.code(), path, false, !session.refreshToken.isNullOrBlank())) {
                throw error
            }
            // A call that raced with a finished refresh only retries with the newer token.
            if (session.accessToken == sentToken) {
                try {
                    refreshSession()
                } catch (refreshError: HttpException) {
                    // Only a refused refresh ends the session; a server fault leaves it for a later try.
                    if (refreshError.code() in 400..499) onSessionExpired()
                    throw error
                }
            }
            return api.block()
        }
    }

    private fun saveSession(response: ApiAuthResponse): ApiAuthResponse {
        session.refreshToken = response.refreshToken
        session.userId = response.user.id
        session.expiresAtEpochMs = System.currentTimeMillis() + response.expiresIn * 1000
        session.accessToken = response.accessToken
        return response
    }

    fun resolveApiUrl(url: String?): String? =
        url?.let { apiBaseUrl.toHttpUrl().resolve(it)?.toString() ?: it }

    fun authorizationHeaderForApiUrl(url: String): String? =
        apiAuthorizationHeader(session.accessToken, apiBaseUrl, url)

    fun serverErrorMessage(error: HttpException): String? =
        error.response()?.errorBody()?.string()?.let(::parseApiErrorMessage)

    suspend fun fetchAppUpdateManifest(): ApiAppUpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(APP_UPDATE_MANIFEST_URL).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("App update manifest request failed: ${response.code}")
            val source = response.body?.source() ?: throw IOException("App update manifest is empty.")
            if (source.request(MAX_APP_UPDATE_MANIFEST_BYTES + 1)) throw IOException("App update manifest is too large.")
            validateAppUpdateManifest(apiJson.decodeFromString<ApiAppUpdateManifest>(source.buffer.readUtf8()))
        }
    }

    suspend fun register(request: ApiRegisterRequest): ApiAuthResponse = saveSession(api.register(request))

    suspend fun login(request: ApiLoginRequest): ApiAuthResponse = saveSession(api.login(request))

    suspend fun googleLogin(idToken: String): ApiAuthResponse =
        saveSession(api.googleLogin(ApiGoogleLoginRequest(idToken)))

    /** Concurrent callers holding the same refresh token share one refresh. */
    suspend fun refreshSession(): ApiAuthResponse {
        val refreshToken = session.refreshToken?.takeIf { it.isNotBlank() }
            ?: throw IOException("No refresh token is stored.")
        return refreshFlight.run(refreshToken) { saveSession(api.refresh(ApiRefreshRequest(refreshToken))) }
    }

    suspend fun revokeSession() = call { revokeSession() }

    suspend fun me() = call { me() }

    suspend fun setUsername(username: String) = call { setUsername(ApiSetUsernameRequest(username)) }

    suspend fun updateMe(request: ApiUpdateUserRequest) = call { updateMe(request) }

    suspend fun uploadProfileAvatar(uri: Uri) = call { uploadProfileAvatar(imageBody(uri)) }

    suspend fun searchUsers(query: String, cursor: String? = null, pageSize: Int) =
        call { searchUsers(query, cursor.orEmpty(), pageSize) }

    suspend fun followers(userId: String, cursor: String? = null, count: Int) =
        call { followers(userId, cursor.orEmpty(), count) }

    suspend fun following(userId: String, cursor: String? = null, count: Int) =
        call { following(userId, cursor.orEmpty(), count) }

    suspend fun publicProfile(userId: String) = call { publicProfile(userId) }

    suspend fun voiceCharacterVotes(userId: String) = call { voiceCharacterVotes(userId) }

    suspend fun setVoiceCharacterVote(userId: String, character: String) =
        call { setVoiceCharacterVote(userId, ApiSetVoiceCharacterVoteRequest(character)) }

    suspend fun setVoiceProfile(audioAssetId: String) = call { setVoiceProfile(ApiSetVoiceProfileRequest(audioAssetId)) }

    /** Null when the user has no voice profile. */
    suspend fun voiceProfilePlaybackUrl(userId: String): String? {
        val profile = try {
            call { voiceProfile(userId) }
        } catch (error: HttpException) {
            if (error.code() == 404) return null
            throw error
        }
        return call { audioPlayback(profile.audioAssetId) }.playbackUrl
    }

    suspend fun feed(kind: String) = call { feed(kind) }

    suspend fun monthlyDjChoices() = call { monthlyDjChoices() }

    suspend fun weeklyRankings() = call { weeklyRankings() }

    suspend fun wallet() = call { wallet() }

    suspend fun sendGift(request: ApiGiftRequest) = call { sendGift(request) }

    suspend fun createCast(request: ApiCreateCastRequest) = call { createCast(request) }

    suspend fun deleteCast(castId: String) = call { deleteCast(castId) }

    suspend fun uploadCastCover(uri: Uri): String = call { uploadCastCover(imageBody(uri)) }.coverAssetId

    suspend fun setCastLiked(castId: String, liked: Boolean, idempotencyKey: String) =
        call { if (liked) likeCast(castId, idempotencyKey) else unlikeCast(castId, idempotencyKey) }

    suspend fun setCastSaved(castId: String, saved: Boolean) =
        call { if (saved) saveCast(castId) else unsaveCast(castId) }

    suspend fun replyCast(castId: String, text: String) = call { replyCast(castId, ApiSocialReplyRequest(text)) }

    suspend fun castReplies(castId: String) = call { castReplies(castId) }

    suspend fun recordCastPlay(castId: String, idempotencyKey: String) =
        call { recordCastPlay(castId, idempotencyKey) }

    suspend fun audioPlayback(assetId: String) = call { audioPlayback(assetId) }

    /**
     * Reserves the upload, streams the file to the reserved URL and completes the asset. The bearer
     * token goes with the bytes only when the upload URL has the API's origin.
     */
    suspend fun uploadAudioFile(path: String, purpose: String): ApiAudioAssetResponse {
        val file = File(path)
        val size = file.length()
        if (size <= 0L || size > MAX_CAST_AUDIO_BYTES) throw IOException("The audio file is empty or too large.")
        val format = CastAudioFormat.resolve(file.name, null)
        val reservation = call { createAudioUpload(ApiCreateAudioUploadRequest(purpose, size, format?.contentType)) }
        val body = AudioUploadRequestBody(reservation, size, this, Uri.fromFile(file))
        withContext(Dispatchers.IO) {
            httpClient.newCall(Request.Builder().url(reservation.uploadUrl).put(body).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Audio upload failed: ${response.code}")
            }
        }
        return call { completeAudioUpload(reservation.assetId) }
    }

    suspend fun createTalk(request: ApiCreateTalkRequest) = call { createTalk(request) }

    suspend fun updateTalk(talkId: String, title: String?, text: String, isPrivate: Boolean) =
        call { updateTalk(talkId, ApiCreateTalkRequest(title = title, text = text, isPrivate = isPrivate)) }

    suspend fun deleteTalk(talkId: String) = call { deleteTalk(talkId) }

    suspend fun uploadTalkCover(uri: Uri): String = call { uploadTalkCover(imageBody(uri)) }.coverAssetId

    suspend fun setTalkLiked(talkId: String, liked: Boolean, idempotencyKey: String) =
        call { if (liked) likeTalk(talkId, idempotencyKey) else unlikeTalk(talkId, idempotencyKey) }

    suspend fun recordTalkVisit(talkId: String, idempotencyKey: String) =
        call { recordTalkVisit(talkId, idempotencyKey) }

    suspend fun talkComments(talkId: String, cursor: String? = null) =
        call { talkComments(talkId, TALK_COMMENT_PAGE_SIZE, cursor) }

    suspend fun createTalkComment(talkId: String, text: String) =
        call { createTalkComment(talkId, ApiCreateTalkCommentRequest(text)) }

    suspend fun deleteTalkComment(talkId: String, commentId: String) = call { deleteTalkComment(talkId, commentId) }

    suspend fun fanBoardPosts(ownerId: String) = call { fanBoardPosts(ownerId) }

    suspend fun createFanBoardPost(ownerId: String, request: ApiFanBoardPostRequest) =
        call { createFanBoardPost(ownerId, request) }

    suspend fun deleteFanBoardPost(ownerId: String, postId: String) = call { deleteFanBoardPost(ownerId, postId) }

    suspend fun setFollow(userId: String, on: Boolean) = call { if (on) follow(userId) else unfollow(userId) }

    suspend fun setBlocked(userId: String, blocked: Boolean) = call { if (blocked) block(userId) else unblock(userId) }

    suspend fun notifications(cursor: String? = null, limit: Int) = call { notifications(cursor.orEmpty(), limit) }

    suspend fun unreadNotificationCount() = call { unreadNotificationCount() }

    suspend fun markAllNotificationsRead() = call { markAllNotificationsRead() }

    suspend fun markNotificationRead(notificationId: String) = call { markNotificationRead(notificationId) }

    suspend fun registerFcmToken(token: String) = call { registerFcmToken(ApiFcmTokenRequest(token)) }
        .also { session.lastRegisteredFcmToken = token }

    /** The token stays pending for removal until the backend confirms it. */
    suspend fun removeFcmToken(token: String): ApiMutationResponse {
        session.addPendingFcmTokenRemoval(token)
        return call { removeFcmToken(ApiFcmTokenRequest(token)) }.also { session.completeFcmTokenRemoval(token) }
    }

    suspend fun uploadMemeGiftImage(roomId: String, uri: Uri): UploadedMemeGiftImage =
        call { uploadCustomGiftImage(roomId, imageBody(uri)) }.let { UploadedMemeGiftImage(it.objectKey, it.sizeBytes) }

    suspend fun createLive(request: ApiCreateLiveRequest): Map<String, JsonElement> = call { createLive(request) }

    suspend fun endLiveRoom(roomId: String, discardRecording: Boolean = false) =
        call { endLiveRoom(roomId, discardRecording) }

    suspend fun joinLiveRoom(roomId: String, sessionId: String) =
        call { joinLiveRoom(roomId, ApiLiveJoinRequest(sessionId)) }

    /**
     * Keeps the listener session present until the calling coroutine is cancelled; a failed beat
     * is logged and the next one follows on schedule.
     */
    suspend fun heartbeatLiveSession(roomId: String, sessionId: String): Nothing {
        while (true) {
            try {
                call { heartbeatLiveRoom(roomId, ApiLiveJoinRequest(sessionId)) }
            } catch (error: IOException) {
                Log.w("SpringBackendRepository", "Live heartbeat failed", error)
            } catch (error: HttpException) {
                Log.w("SpringBackendRepository", "Live heartbeat was refused", error)
            }
            delay(LIVE_HEARTBEAT_INTERVAL_MS)
        }
    }

    suspend fun leaveLiveRoom(roomId: String, sessionId: String) =
        call { leaveLiveRoom(roomId, ApiLiveJoinRequest(sessionId)) }

    suspend fun liveRoomMembers(roomId: String) = call { liveRoomMembers(roomId) }

    suspend fun liveMessages(roomId: String) = call { liveMessages(roomId) }

    suspend fun postLiveMessage(roomId: String, text: String) = call { postLiveMessage(roomId, ApiLiveMessageRequest(text)) }

    suspend fun likeLiveRoom(roomId: String) = call { likeLiveRoom(roomId) }

    suspend fun unlikeLiveRoom(roomId: String) = call { unlikeLiveRoom(roomId) }

    suspend fun liveRoomLikes(roomId: String) = call { liveRoomLikes(roomId) }

    suspend fun setLiveMemberRole(roomId: String, userId: String, role: String) =
        call { setLiveMemberRole(roomId, userId, ApiLiveMemberRoleRequest(role)) }

    suspend fun kickLiveMember(roomId: String, userId: String) = call { kickLiveMember(roomId, userId) }

    suspend fun setLiveChatFrozen(roomId: String, frozen: Boolean) =
        call { setLiveChatFrozen(roomId, ApiLiveChatFreezeRequest(frozen)) }

    suspend fun myLiveRecordings(): List<ApiLiveRecordingResponse> = call { myLiveRecordings() }.items

    suspend fun liveRecordingDownloadUrl(roomId: String): String = call { liveRecordingDownloadUrl(roomId) }.downloadUrl

    suspend fun deleteLiveRecording(roomId: String) = call { deleteLiveRecording(roomId) }

    suspend fun publicAnnouncements() = call { publicAnnouncements() }

    suspend fun adminAnnouncements() = call { adminAnnouncements() }

    suspend fun createAnnouncement(request: ApiHomeAnnouncementRequest) = call { createAnnouncement(request) }

    suspend fun updateAnnouncement(announcementId: String, request: ApiHomeAnnouncementRequest) =
        call { updateAnnouncement(announcementId, request) }

    suspend fun deleteAnnouncement(announcementId: String) = call { deleteAnnouncement(announcementId) }

    suspend fun updateSettings(request: ApiSettingsRequest) = call { updateSettings(request) }

    /** Reads a picked image whole; its type comes from the content resolver. */
    private suspend fun imageBody(uri: Uri): RequestBody = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("The selected image could not be opened.")
        bytes.toRequestBody((resolver.getType(uri) ?: "image/jpeg").toMediaType())
    }

    private companion object {
        val apiJson = Json { ignoreUnknownKeys = true }
        const val TALK_COMMENT_PAGE_SIZE = 50
        const val LIVE_HEARTBEAT_INTERVAL_MS = 15_000L
    }
}
