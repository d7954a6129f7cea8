/*
 * The SDK's entry points: the builder that wires the Android platform into a Controller, the client
 * that the app drives (init, join, leave, release, the local user and the room listeners), and the
 * participant base type shared by self and remote participants.
 */
package com.mireto.realtimekit

import android.app.Activity
import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.controllers.Controller
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.RtkAndroidPlatform
import com.mireto.realtimekit.platform.RtkAndroidPlatformPermissions
import com.mireto.realtimekit.platform.RtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.stage.RtkStage
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each call wraps the activity in the Android platform and permission adapters, bundles both into
 * one provider, and returns a new client around a new Controller, so two builds never share state.
 */
object RealtimeKitMeetingBuilder {
    fun build(activity: Activity): RealtimeKitClient {
        val provider = RtkPlatformUtilsProvider(
            RtkAndroidPlatform(activity),
            RtkAndroidPlatformPermissions(activity),
        )
        return RealtimeKitClient(Controller(provider))
    }
}

/**
 * Each lifecycle call launches on the client's own scope and returns at once, and results arrive
 * only through the callbacks. Feature properties read through to the controller on every access,
 * so each one returns whatever object the controller holds at that moment.
 */
class RealtimeKitClient internal constructor(internal val controller: Controller) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a later init, join,
     * leave or release can still run. Work starts on Dispatchers.Default, not on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val localUser: RtkSelfParticipant
        get() = controller.self

    val chat: RtkChat
        get() = controller.chat

    val participants: RtkParticipants
        get() = controller.participants

    val stage: RtkStage
        get() = controller.stage

    val plugins: RtkPlugins
        get() = controller.plugins

    val ai: RtkAi
        get() = controller.ai

    fun init(info: RtkMeetingInfo, onInitSuccess: () -> Unit, onFailure: (MeetingError) -> Unit) {
        scope.launch {
            controller.init(this@RealtimeKitClient, info, {
                // The socket state hook and the socket's init run inside the controller's success
                // callback, so the socket starts only after a successful init and the hook is set
                // before it starts. The app's onInitSuccess runs last.
                controller.socketController.onSocketConnectionStateChanged = { state ->
                    controller.eventController.triggerEvent(RtkEventType.OnSocketConnectionUpdate(state))
                }
                controller.socketController.init()
                onInitSuccess()
            }, onFailure)
        }
    }

    /**
     * The callbacks go to the controller unchanged, and the controller decides which thread runs
     * them.
     */
    fun joinRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit) {
        scope.launch { controller.joinRoom(onSuccess, onFailure) }
    }

    fun leaveRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit) {
        // Unlike join, the controller's leave throws on failure. Any Exception becomes
        // UnknownError carrying the exception's message. Both outcomes are posted on a new
        // MainScope, so the app's callbacks run on the main thread.
        scope.launch {
            try {
                controller.leaveRoom()
            } catch (e: Exception) {
                MainScope().launch { onFailure(MeetingError.UnknownError(e.message)) }
                // Returning here stops onSuccess from firing after onFailure.
                return@launch
            }
            MainScope().launch { onSuccess() }
        }
    }

    fun release(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit) {
        scope.launch { controller.release(onSuccess, onFailure) }
    }

    /**
     * This needs the controller's event controller to be the concrete EventController, because the
     * cast throws ClassCastException for any other IEventController. A listener added twice is
     * kept only once.
     */
    fun addMeetingRoomEventListener(listener: RtkMeetingRoomEventListener) {
        (controller.eventController as com.mireto.realtimekit.events.EventController).addListener(listener)
    }

    fun removeMeetingRoomEventListener(listener: RtkMeetingRoomEventListener) {
        (controller.eventController as com.mireto.realtimekit.events.EventController).removeListener(listener)
    }
}

/**
 * Every method has an empty default body, so an app overrides only the events it needs.
 */
interface RtkMeetingRoomEventListener {
    fun onMeetingInitStarted() {}
    fun onMeetingInitCompleted() {}
    fun onMeetingInitFailed(error: MeetingError) {}
    fun onMeetingRoomJoinFailed(error: MeetingError) {}
    fun onMeetingRoomLeaveStarted() {}
    fun onMeetingRoomLeaveCompleted() {}
    fun onMeetingEnded() {}
    fun onMediaConnectionUpdate(update: MediaConnectionUpdate) {}
    fun onSocketConnectionUpdate(newState: SocketConnectionState) {}
}

interface RtkConnectionEventListener

data class ParticipantFlags(val recorder: Boolean, val hiddenParticipant: Boolean, val webinarHiddenParticipant: Boolean)

/**
 * Base type shared by self and remote participants. Identity fields are fixed at construction.
 * Stage status, tracks and screen share are internal vars that SDK code updates, and the app reads
 * them only through the read-only properties.
 */
abstract class RtkMeetingParticipant internal constructor(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String?,
    val isHost: Boolean,
    val customParticipantId: String?,
    val flags: ParticipantFlags,
    val presetName: String,
    internal val selfHostPermissions: HostPermissions,
    internal val participantController: ParticipantController,
    internal val hostController: IHostController,
) {
    /**
     * Each participant owns its own scope, and SupervisorJob keeps one failed job from cancelling
     * that participant's other jobs.
     */
    internal val serialScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    abstract val audioEnabled: Boolean
    abstract val videoEnabled: Boolean
    abstract fun isPinned(): Boolean
    /**
     * Holds OFF_STAGE until SDK code sets a different status.
     */
    internal var _stageStatus: StageStatus = StageStatus.OFF_STAGE
    val stageStatus: StageStatus
        get() = _stageStatus
    internal var _videoTrack: VideoTrack? = null
    internal var _screenShareTrack: VideoTrack? = null
    internal var _screenShareEnabled: Boolean = false
    val screenShareEnabled: Boolean
        get() = _screenShareEnabled
}
