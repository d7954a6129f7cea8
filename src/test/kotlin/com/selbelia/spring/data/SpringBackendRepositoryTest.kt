/*
 * Runs SpringBackendRepository against the test backend, whose address the companion init
 * publishes before any instance is built. Each test registers fresh accounts with random
 * identifiers. Registering leaves that account's session in the repository, so the latest
 * registration decides whose calls follow. The cases cover login errors, one shared refresh for
 * two rejected calls, audio upload and playback, cursor paging and the live room socket.
 */
package com.selbelia.spring.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbelia.spring.TestBackend
import java.io.File
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SpringBackendRepositoryTest {
    /**
     * JUnit builds one instance per test, so each test has its own repository, whose session every
     * call in that test shares.
     */
    private val repository = SpringBackendRepository(ApplicationProvider.getApplicationContext())

    private suspend fun register(nickname: String): ApiAuthResponse = repository.register(
        ApiRegisterRequest(identifier = "${UUID.randomUUID()}@example.com", password = "password1", nickname = nickname, termsAccepted = true),
    )

    /**
     * Idles the main looper between checks so work posted there runs. Past 5 s, check throws
     * "Timed out".
     */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun loginStoresTheSessionAndAWrongPasswordShowsTheServerMessage() = runBlocking {
        val identifier = "${UUID.randomUUID()}@example.com"
        val registered = repository.register(ApiRegisterRequest(identifier, "password1", "Mira", true))
        // Cleared so that the successful login below is what stores a session again.
        repository.session.clear()
        val wrong = runCatching { repository.login(ApiLoginRequest(identifier, "password2")) }.exceptionOrNull() as HttpException
        assertEquals(401, wrong.code())
        assertEquals("Wrong identifier or password", repository.serverErrorMessage(wrong))
        val session = repository.login(ApiLoginRequest(identifier, "password1"))
        assertEquals(registered.user.id, session.user.id)
        assertEquals(session.accessToken, repository.session.accessToken)
        assertTrue(repository.session.hasValidAccessToken())
        assertEquals(registered.user.id, repository.me().id)
    }

    @Test
    fun twoCallsRejectedAtOnceRefreshTheSessionOnce() = runBlocking {
        val user = register("Rafi").user
        val refreshToken = repository.session.refreshToken
        // A stale access token gets both calls below rejected, so both need a refresh.
        repository.session.accessToken = "stale"
        // Refresh tokens rotate, so a second refresh with the same token would fail one of the calls.
        val results = List(2) { async { repository.me() } }.awaitAll()
        assertEquals(listOf(user.id, user.id), results.map { it.id })
        assertNotEquals(refreshToken, repository.session.refreshToken)
        assertNotEquals("stale", repository.session.accessToken)
    }

    @Test
    fun castAudioIsUploadedAndPlayedBackByItsUrl() = runBlocking {
        register("Caster")
        // 40,000 patterned bytes, with a fixed header copied over the start, written to a cache
        // file for upload.
        val audio = ByteArray(40_000) { (it % 251).toByte() }.also { "....ftypM4A ".toByteArray().copyInto(it) }
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "take.m4a")
            .apply { writeBytes(audio) }
        val asset = repository.uploadAudioFile(file.path, "cast_audio")
        val cast = repository.createCast(ApiCreateCastRequest("Night talk", asset.assetId, 60))
        assertNotNull(cast.id)
        val url = repository.audioPlayback(asset.assetId).playbackUrl
        assertNull(repository.authorizationHeaderForApiUrl("http://other.example/a"))
        // Fetched with a bare OkHttpClient and no header, so the playback URL alone must give
        // access; the bytes must equal the upload exactly.
        val played = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(audio, played)
    }

    @Test
    fun userSearchPagesWithCursors() = runBlocking {
        val tag = "p" + UUID.randomUUID().toString().take(6)
        val ids = List(3) { register("$tag-$it").user.id }.toSet()
        // Registered last, so the search runs as an account whose nickname lacks the tag.
        register("searcher")
        val first = repository.searchUsers(tag, pageSize = 2)
        assertEquals(2, first.items.size)
        val second = repository.searchUsers(tag, cursor = first.nextCursor, pageSize = 2)
        // Page size 2 over three matches: the first page holds two items and a cursor, the second
        // holds the last item and no cursor.
        assertNull(second.nextCursor)
        assertEquals(ids, (first.items + second.items).map { it.id }.toSet())
    }

    @Test
    fun listenerJoinsChatsOverTheSocketAndLeaves() = runBlocking {
        val roomId = UUID.randomUUID().toString()
        register("Host")
        // Created under Host's session. Registering Listener next moves the session to Listener,
        // so the join, message and leave below are Listener's.
        repository.createLive(ApiCreateLiveRequest("Evening", "hi", "chat", roomId = roomId))
        val listener = register("Listener").user
        val sessionId = UUID.randomUUID().toString()
        val join = repository.joinLiveRoom(roomId, sessionId)
        // Runs in a child coroutine; it is still active 200 ms later, so it keeps going until it
        // is cancelled.
        val heartbeat = launch { repository.heartbeatLiveSession(roomId, sessionId) }
        val events = mutableListOf<ApiLiveEvent>()
        var opened = false
        // Events go into events, errors are ignored, and opened is set when the socket opens;
        // awaitMain idles the main looper while waiting on these.
        repository.liveSocket.connect(roomId, join.roomSignalUrl, join.roomSignalToken, { events += it }, { _, _ -> }, { opened = true })
        awaitMain { opened }
        val posted = repository.postLiveMessage(roomId, "hello")
        awaitMain { events.any { it.kind == "chat" } }
        val chat = events.first { it.kind == "chat" }
        assertEquals(posted.id, chat.id)
        assertEquals("hello", chat.text)
        assertEquals(listener.id, chat.senderId)
        delay(200)
        assertTrue(heartbeat.isActive)
        heartbeat.cancel()
        repository.leaveLiveRoom(roomId, sessionId)
        // Leaving and closing come before the member check, so the listener must be gone from the
        // member list.
        repository.liveSocket.close()
        assertTrue(repository.liveRoomMembers(roomId).items.none { it.id == listener.id })
    }

    /**
     * Class initialisation runs before the first test instance, so the backend address exists
     * before the repository field is built.
     */
    private companion object {
        init {
            TestBackend.start()
        }
    }
}
