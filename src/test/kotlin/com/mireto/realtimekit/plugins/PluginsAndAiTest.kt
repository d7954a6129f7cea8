/*
 * Joins two or three clients to one meeting through MeetingRig and checks shared plugin state and
 * AI transcripts. The plugin test takes one plugin from inactive through activation, data, a file
 * upload and deactivation. Along the way it watches the other client's active list and the
 * plugin's web view. The transcript test has the server push a partial line and then a final one,
 * and checks that a later joiner receives the final line.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.MeetingRig
import com.mireto.realtimekit.eventually
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plugins shared through the meeting's store, and AI transcripts live and past, between meeting clients. */
@RunWith(RobolectricTestRunner::class)
class PluginsAndAiTest {
    private val rig = MeetingRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun aPluginActivatedByOnePeerIsActiveForAllAndTakesDataAndFiles() = runBlocking {
        // Both clients get the same config, which points at a page the rig's server hosts.
        val config = RtkClientPluginConfig(
            "whiteboard", "Whiteboard", "icon.png", "${rig.server.baseUrl}/plugins/whiteboard", RtkClientPluginPermissions(true, true),
        )
        val alice = rig.join("g1", "alice", plugins = listOf(config))
        val bob = rig.join("g1", "bob", plugins = listOf(config))
        val plugin = alice.plugins.all.single()
        // Before activation, sending data returns the NotActive error object and the plugin has no
        // view.
        assertSame(PluginError.NotActive, plugin.sendData("stroke", 1))
        assertNull(plugin.getPluginView())

        assertNull(plugin.activate())
        // Alice's activation must appear in Bob's active list under the same id.
        eventually { plugin.isActive && bob.plugins.active.map { it.id } == listOf(plugin.id) }
        assertNotNull(bob.plugins.active.single().enabledBy)
        val view = plugin.getPluginView()!!
        // The plugin's view loads the url from the config.
        assertEquals(config.url, shadowOf(view).lastLoadedUrl)
        assertNull(plugin.sendData("stroke", mapOf("x" to 3)))
        // Sent data and uploaded files reach the page as evaluated JavaScript, checked by
        // searching the text of the last script run.
        eventually { shadowOf(view).lastEvaluatedJavascript?.contains("\"stroke\"") == true }
        plugin.uploadFile(RtkPluginFile("notes.txt", "hi".toByteArray(), "text/plain"))
        eventually { shadowOf(view).lastEvaluatedJavascript?.contains("notes.txt") == true }

        assertNull(plugin.deactivate())
        // Deactivation clears the plugin on both clients.
        eventually { !plugin.isActive && bob.plugins.active.isEmpty() }
    }

    @Test
    fun transcriptsArriveLiveAndLaterJoinersGetThePastOnes() = runBlocking {
        val alice = rig.join("a1", "alice")
        val bob = rig.join("a1", "bob")
        // A partial line is sent first, so Bob sees a single transcript marked partial.
        rig.server.transcribe("a1", alice.localUser.id, "hel", partial = true)
        eventually { bob.ai.transcripts.singleOrNull()?.isPartial == true }
        rig.server.transcribe("a1", alice.localUser.id, "hello all", partial = false)
        // The final text replaces the partial line, so single() still finds exactly one line.
        eventually { bob.ai.transcripts.single().transcript == "hello all" }
        val line = bob.ai.transcripts.single()
        assertFalse(line.isPartial)
        // participantId equals the name given at join, while peerId below equals the client's
        // local user id.
        assertEquals("alice", line.participantId)

        val carol = rig.join("a1", "carol")
        // Carol joined after the line became final and receives it among the past transcripts.
        eventually { carol.ai.transcripts.map { it.transcript to it.peerId } == listOf("hello all" to alice.localUser.id) }
    }
}
