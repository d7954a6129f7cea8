/*
 * Checks chat between clients joined to one meeting on the rig's loopback server: text sending
 * with edit, pin and delete, private messages, paged history, image and file uploads, and local
 * character and rate limits. Each test uses its own meeting ID, and the rig is built with the test
 * instance and closed after it. Effects on the other client are waited for with eventually,
 * because a send or edit returns before the receiver has the change; SDK calls that answer through
 * a callback are awaited with answer. The nested Files provider serves the uploaded content from
 * content URIs.
 */
package com.mireto.realtimekit.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.mireto.realtimekit.MeetingRig
import com.mireto.realtimekit.answer
import com.mireto.realtimekit.eventually
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.utils.Result
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat between two meeting clients on the loopback meeting server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val rig = MeetingRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun messagesReachTheOtherPeerAndAreEditedPinnedAndDeleted() = runBlocking {
        val alice = rig.join("c1", "alice")
        val bob = rig.join("c1", "bob")
        // sendTextMessage returns its error directly, null meaning accepted; the receiving
        // client's copy arrives later, hence eventually.
        assertNull(alice.chat.sendTextMessage("hello"))
        eventually { bob.chat.getMessages().any { it.message == "hello" } }
        // single() both checks that exactly one message arrived and takes its ID for the calls
        // below.
        val id = bob.chat.getMessages().single().id

        assertNull(answer { done -> alice.chat.editTextMessage(id, "hello, bob", done) })
        eventually { bob.chat.getMessages().single().message == "hello, bob" }
        assertNull(answer { done -> alice.chat.pin(id, done) })
        eventually { bob.chat.getMessages().single().pinned }
        // The receiving client may not delete the sender's message and gets PermissionDenied; the
        // sender's own delete then succeeds.
        assertTrue(answer<ChatDeleteError?> { done -> bob.chat.deleteMessage(id, done) } is ChatDeleteError.PermissionDenied)
        assertNull(answer { done -> alice.chat.deleteMessage(id, done) })
        eventually { bob.chat.getMessages().isEmpty() }
    }

    @Test
    fun privateMessagesAndHistoryPages() = runBlocking {
        val alice = rig.join("c2", "alice")
        val bob = rig.join("c2", "bob")
        val carol = rig.join("c2", "carol")
        // Each send goes out on its own coroutine, so the next waits until the last has arrived.
        listOf("one", "two", "three").forEachIndexed { i, text ->
            assertNull(alice.chat.sendTextMessage(text))
            // Waiting for i + 1 messages before the next send keeps their order fixed: after "two"
            // the loop waits until the third client holds 2.
            eventually { carol.chat.getMessages().size == i + 1 }
        }
        assertNull(alice.chat.sendTextMessage("psst", listOf(bob.localUser.id)))
        // The private message must be held apart from the public three: one private message, and
        // getMessages still at 3.
        eventually { bob.chat.getPrivateChatMessages().size == 1 && bob.chat.getMessages().size == 3 }
        assertTrue(carol.chat.getPrivateChatMessages().isEmpty())
        assertEquals(listOf("psst"), bob.chat.getPrivateChatMessages().map { it.message })

        // A timestamp 5 s ahead places every sent message before it; with limit 2 the newest two
        // come back newest first, and next reports that older messages remain.
        val newest = answer<Result<FetchMessagesResult, String>> { done ->
            carol.chat.fetchPublicMessages(System.currentTimeMillis() + 5_000, limit = 2, onResult = done)
        } as Result.Success
        assertEquals(listOf("three", "two"), newest.value.messages.map { it.message })
        assertTrue(newest.value.next)
        // Skipping the two newest and asking for two more in reverse order leaves only "one".
        val rest = answer<Result<com.mireto.realtimekit.chat.models.GetMessagesResult, String>> { done ->
            carol.chat.getMessages(System.currentTimeMillis() + 5_000, size = 2, offset = 2, reversed = true, onResult = done)
        } as Result.Success
        assertEquals(listOf("one"), rest.value.messages.map { it.message })
    }

    @Test
    fun imagesAndFilesAreUploadedAndSent() = runBlocking {
        Robolectric.setupContentProvider(Files::class.java, "rtk.test.files")
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // The shadow resolver answers an input-stream request on each URI with that file's bytes
        // from Files.content.
        listOf("photo.png", "notes.txt", "anim.gif").forEach { name ->
            resolver.registerInputStreamSupplier(Uri.parse("content://rtk.test.files/$name")) { ByteArrayInputStream(Files.content(name)) }
        }
        val alice = rig.join("c3", "alice")
        val bob = rig.join("c3", "bob")
        assertNull(answer { done -> alice.chat.sendImageMessage(RtkUri(Uri.parse("content://rtk.test.files/photo.png")), done) })
        assertNull(answer { done -> alice.chat.sendFileMessage(RtkUri(Uri.parse("content://rtk.test.files/notes.txt")), done) })
        eventually { bob.chat.getMessages().size == 2 }
        val image = bob.chat.getMessagesByType(ChatMessageType.IMAGE).single()
        // The image message's text is a URL on the loopback server; fetching it must give back the
        // uploaded bytes.
        assertArrayEquals(Files.content("photo.png"), URL(image.message).readBytes())
        // A file message's text holds three lines: URL, name and size in bytes; for notes.txt the
        // content "bytes of notes.txt" gives a size of "18".
        val (url, name, size) = bob.chat.getMessagesByType(ChatMessageType.FILE).single().message.split("\n")
        assertEquals("notes.txt", name)
        assertEquals(Files.content("notes.txt").size.toString(), size)
        assertArrayEquals(Files.content("notes.txt"), URL(url).readBytes())
        val gif = answer<ChatFileError?> { done -> alice.chat.sendImageMessage(RtkUri(Uri.parse("content://rtk.test.files/anim.gif")), done) }
        // The provider reports anim.gif as image/gif, and that format is refused with
        // FileFormatNotAllowed.
        assertTrue(gif is ChatFileError.FileFormatNotAllowed)
    }

    @Test
    fun characterAndRateLimitsRefuseMessages() = runBlocking {
        val alice = rig.join("c4", "alice")
        assertTrue(alice.chat.setCharacterLimit(0) is ChatConfigError)
        assertNull(alice.chat.setCharacterLimit(5))
        assertEquals(5, alice.chat.getCharacterLimit())
        // "too long" has 8 characters, over the limit of 5; "  " is within the limit but blank.
        assertTrue(alice.chat.sendTextMessage("too long") is ChatTextError.CharacterLimitExceeded)
        assertTrue(alice.chat.sendTextMessage("  ") is ChatTextError.MessageIsBlank)
        // At most 2 messages per 60 s: "a" and "b" pass, "c" is refused, and the error reports the
        // limit and a reset between 1 and 60 s away.
        assertNull(alice.chat.setMessageRateLimit(2, 60))
        assertNull(alice.chat.sendTextMessage("a"))
        assertNull(alice.chat.sendTextMessage("b"))
        val breached = alice.chat.sendTextMessage("c") as ChatTextError.RateLimitBreached
        assertEquals(2, breached.limits.maxMessages)
        assertTrue(breached.secondsUntilReset in 1..60)
    }

    /** Serves small named files, as a phone's document provider would. */
    class Files : ContentProvider() {
        /**
         * Each file's content is "bytes of " followed by its name, so the tests can recompute
         * exactly what was uploaded.
         */
        companion object {
            fun content(name: String) = "bytes of $name".toByteArray()
        }

        override fun onCreate() = true

        /**
         * Answers with one row holding the display name and the byte size; lastPathSegment!!
         * throws on a URI without a path.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val name = uri.lastPathSegment!!
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(name, content(name).size.toLong()))
            }
        }

        /**
         * Chooses the MIME type from the extension after the last dot; any name that is not .png
         * or .gif counts as text/plain.
         */
        override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            else -> "text/plain"
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Writes the content to a fresh temp file whose name ends in the requested name, and
            // hands it out read-only.
            val file = File.createTempFile("rtk", uri.lastPathSegment).apply { writeBytes(content(uri.lastPathSegment!!)) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        /**
         * Writes are not served: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
