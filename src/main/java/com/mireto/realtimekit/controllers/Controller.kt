/*
 * Builds and tears down every per-meeting subsystem for a session and exposes them through one
 * object. init decodes the auth token, creates the meta controller, then concurrently fetches
 * call-stats setup, ICE servers and participant info before wiring chat, polls, participants,
 * self, waitlist, recording, AI, plugins, stage, connected meetings and the SFU client in a fixed
 * dependency order. Most controllers share one single-threaded serialScope, the socket service and
 * the internal event emitter. joinRoom first waits for the socket to connect. leaveRoom, release
 * and the switch path each unwind a different subset of that state.
 */
package com.mireto.realtimekit.controllers

import androidx.tracing.Trace
import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.ai.AiController
import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.ai.RtkAiEventListener
import com.mireto.realtimekit.chat.BaseChatController
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.chat.RtkChatFactory
import com.mireto.realtimekit.connectedmeetings.ConnectedMeetingsController
import com.mireto.realtimekit.connectedmeetings.ConnectedMeetingsSocketServiceController
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetings
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetingsEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.HostSocketServiceController
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.internal.callstats.events.DeviceInfo
import com.mireto.realtimekit.internal.callstats.events.PeerMetaData
import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.livestream.ILivestreamController
import com.mireto.realtimekit.livestream.LivestreamController
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.media.IPermissionController
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.media.sfu.RtkSfuClient
import com.mireto.realtimekit.meta.MeetingConfig
import com.mireto.realtimekit.meta.MeetingInfo
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.ClientPluginsController
import com.mireto.realtimekit.plugins.RtkClientPluginConfig
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.plugins.RtkPluginsEventListener
import com.mireto.realtimekit.plugins.socketservice.DefaultPluginsSocketHandler
import com.mireto.realtimekit.polls.BasePollsController
import com.mireto.realtimekit.polls.PollsSocketServiceController
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.polls.RtkPollsEventListener
import com.mireto.realtimekit.recording.RecordingController
import com.mireto.realtimekit.recording.RecordingSocketServiceController
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.recording.RtkRecordingEventListener
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.SocketController
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.socket.handlers.SocketRoomEventHandler
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.stage.BaseStageController
import com.mireto.realtimekit.stage.RtkStage
import com.mireto.realtimekit.stage.RtkStageEventListener
import com.mireto.realtimekit.stage.StageSocketServiceController
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.utils.AuthTokenDecoder
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.PeerIdGenerator
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.mireto.realtimekit.waitingroom.RtkWaitlistEventListener
import com.mireto.realtimekit.waitingroom.hive.DefaultWaitlistHostSocketHandler
import com.mireto.realtimekit.waitingroom.hive.HiveWaitlistController
import com.mireto.realtimekit.waitingroom.hive.HiveWaitlistSubscription
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Central owner of one meeting session. Nearly every collaborator is a lateinit field assigned
 * during init, so init must finish before joinRoom, leaveRoom, release or any getter below is
 * used.
 */
internal class Controller(
    private val _platformUtilsProvider: IRtkPlatformUtilsProvider,
) : IController {

    val platformUtilsProvider: IRtkPlatformUtilsProvider
        get() = _platformUtilsProvider

    private lateinit var _apiClient: ApiClient
    lateinit var chatController: BaseChatController
    override lateinit var chat: RtkChat
        private set
    private lateinit var _participantController: ParticipantController
    lateinit var connectedMeetingsController: ConnectedMeetingsController
    private lateinit var _metaController: MetaController
    private lateinit var _roomNodeController: IRoomNodeController
    private lateinit var _hostController: IHostController
    private lateinit var _livestreamController: LivestreamController
    private lateinit var _permissionController: PermissionController
    private lateinit var _participants: RtkParticipants
    /**
     * Set by init, cleared by leaveRoom, release and leaveRoomForSwitch, and restored by
     * switchToConnectedMeeting before it re-initialises.
     */
    private var meetingClient: RealtimeKitClient? = null
    private lateinit var _sfuUtils: IRtkSfuUtils
    private lateinit var _stage: RtkStage
    private lateinit var _stores: RtkStoreManager
    private lateinit var _connectedMeetings: RtkConnectedMeetings
    override lateinit var meta: RtkMeta
        private set
    override lateinit var plugins: RtkPlugins
        private set
    private lateinit var callStatsClient: CallStats
    private lateinit var _pluginsSocketHandler: DefaultPluginsSocketHandler
    lateinit var pluginsController: ClientPluginsController
    private lateinit var poll: RtkPolls
    lateinit var pollsController: BasePollsController
    override lateinit var recording: RtkRecording
        private set
    lateinit var recordingController: RecordingController
    override lateinit var livestream: RtkLivestream
        private set
    private lateinit var _aiController: AiController
    private lateinit var _ai: RtkAi
    lateinit var sockratesSocketService: SockratesSocketService
    lateinit var stageController: BaseStageController
    private lateinit var _selfController: SelfController
    private lateinit var _waitlistController: BaseWaitlistController

    /**
     * One dedicated thread shared by the meta, participant, self, waitlist, AI and
     * connected-meetings controllers, so work they launch here runs one task at a time.
     */
    internal val serialScope = CoroutineScope(newSingleThreadContext("Controller"))
    /**
     * Kept after init so switchToConnectedMeeting can build the next meeting's info with the same
     * domain.
     */
    private var _baseDomain: String = ""
    /**
     * These emitters are vars because init replaces each one with its controller after handing the
     * old emitter to that controller's copy, so the field then refers to the controller itself.
     */
    var chatEventListeners: EventEmitter<RtkChatEventListener> = EventEmitter()
    var participantEventListener: EventEmitter<RtkParticipantsEventListener> = EventEmitter()
    var pollsEventListener: EventEmitter<RtkPollsEventListener> = EventEmitter()
    var selfEventListeners: EventEmitter<RtkSelfEventListener> = EventEmitter()
    private val _eventController: EventController = EventController()
    var recordingEventListeners: EventEmitter<RtkRecordingEventListener> = EventEmitter()
    var waitlistEventListener: EventEmitter<RtkWaitlistEventListener> = EventEmitter()
    var pluginsEventListener: EventEmitter<RtkPluginsEventListener> = EventEmitter()
    /**
     * Comes from the meeting info in init and is mapped to RtkPlugin instances only when
     * initPluginsFeature runs.
     */
    private var _pluginConfigs: List<RtkClientPluginConfig> = listOf()
    var stageEventListeners: EventEmitter<RtkStageEventListener> = EventEmitter()
    var connectedMeetingsEventListeners: EventEmitter<RtkConnectedMeetingsEventListener> = EventEmitter()
    var aiEventListeners: EventEmitter<RtkAiEventListener> = EventEmitter()
    private val _internalEventsEmitter: EventEmitter<InternalEvents> = EventEmitter()
    /**
     * Passed to the socket service, which updates it. joinRoomInternal waits on it for Connected.
     * It starts at Connecting so a join that runs before any update waits.
     */
    internal val sockratesSocketServiceConnectionState =
        MutableStateFlow<WebSocketConnectionState>(WebSocketConnectionState.Connecting)
    /**
     * Serialises init and initForSwitch so two initialisations never build controllers at the same
     * time.
     */
    private var initLock = DeadlockDetectingMutex()
    /**
     * Becomes true after an init or successful switch init and false on leave, switch-leave or
     * release. SocketController also receives it as a flow.
     */
    private val initCompleted = MutableStateFlow(false)

    /**
     * Built at construction, before the socket service, meta controller and API client exist. The
     * lambdas defer reading those lateinit fields until SocketController calls them.
     */
    val socketController: SocketController = SocketController(
        { sockratesSocketService },
        _internalEventsEmitter,
        initCompleted,
        { _metaController },
        { _apiClient },
        serialScope
    )

    /**
     * Its own Job on the Default dispatcher, shared by every RtkPlugin and the store manager, so
     * plugin work does not run on serialScope.
     */
    private val pluginsScope = CoroutineScope(Job() + Dispatchers.Default)

    /**
     * These getters expose lateinit backing fields. Reading one before initMeetingSubmodules has
     * assigned it throws UninitializedPropertyAccessException.
     */
    val participantController: ParticipantController
        get() = _participantController

    val metaController: MetaController
        get() = _metaController

    val selfController: SelfController
        get() = _selfController

    val roomNodeController: IRoomNodeController
        get() = _roomNodeController

    val hostController: IHostController
        get() = _hostController

    val apiClient: IApiClient
        get() = _apiClient

    val eventController: IEventController
        get() = _eventController

    val permissionController: IPermissionController
        get() = _permissionController

    val livestreamController: ILivestreamController
        get() = _livestreamController

    val waitlistController: BaseWaitlistController
        get() = _waitlistController

    val sfuUtils: IRtkSfuUtils
        get() = _sfuUtils

    val participants: RtkParticipants
        get() = _participants

    val stage: RtkStage
        get() = _stage

    val stores: RtkStoreManager
        get() = _stores

    val connectedMeetings: RtkConnectedMeetings
        get() = _connectedMeetings

    val internalEventEmitter: EventEmitter<InternalEvents>
        get() = _internalEventsEmitter

    val meeting: RealtimeKitClient?
        get() = meetingClient

    override suspend fun init(
        meetingClient: RealtimeKitClient,
        rtkMeetingInfo: RtkMeetingInfo,
        onInitCompleted: () -> Unit,
        onInitFailed: (MeetingError) -> Unit,
    ) {
        // The lock and the completion check together make a second init after success return
        // without rebuilding anything.
        initLock.withLock {
            if (initCompleted.value) return@withLock
            this.meetingClient = meetingClient
            _baseDomain = rtkMeetingInfo.baseDomain
            _pluginConfigs = rtkMeetingInfo.plugins
            // The token is trimmed so surrounding whitespace does not reach AuthTokenDecoder.
            val meetingInfo = MeetingInfo(
                rtkMeetingInfo.authToken.trim(),
                MeetingConfig(rtkMeetingInfo.enableAudio, rtkMeetingInfo.enableVideo),
                rtkMeetingInfo.baseDomain,
            )
            initInternal(meetingInfo, onInitCompleted, onInitFailed)
        }
    }

    private suspend fun initInternal(
        meetingInfo: MeetingInfo,
        onMeetingInitialized: (() -> Unit)? = null,
        onMeetingInitFailed: ((MeetingError) -> Unit)? = null,
    ) {
        // The started event goes out before any work, so listeners see it even when token decoding
        // fails at once.
        _eventController.triggerEvent(RtkEventType.OnMeetingRoomInitStarted)
        // initCore reports expected failures as a returned MeetingError, while anything thrown
        // lands in the catch and is reported as UnknownError.
        try {
            val error = initCore(meetingInfo)
            if (error == null) {
                RtkLogger.info("Controller.init::completed")
                // Set only on success, so an init that failed can be retried.
                initCompleted.value = true
                // The completed event carries the client, the self permissions and all plugins,
                // and it is sent only while a client is set.
                meetingClient?.let { client ->
                    eventController.triggerEvent(
                        RtkEventType.OnMeetingRoomInitCompleted(
                            client,
                            _selfController.self.permissions,
                            pluginsController.allPlugins,
                        )
                    )
                }
                // Callbacks are launched on MainScope so the caller's handlers run on the main
                // dispatcher, not on the thread that ran init.
                MainScope().launch { onMeetingInitialized?.invoke() }
            } else {
                RtkLogger.info("Controller.init::failed")
                eventController.triggerEvent(RtkEventType.OnMeetingRoomInitFailed(error))
                MainScope().launch { onMeetingInitFailed?.invoke(error) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Marks the state failed even when the exception escaped after initCore had set
            // InitStarted.
            _metaController._meetingState = RtkMeetingState.InitFailed
            RtkLogger.error("Controller::init::failed", e)
            eventController.triggerEvent(RtkEventType.OnMeetingRoomInitFailed(MeetingError.UnknownError()))
            MainScope().launch { onMeetingInitFailed?.invoke(MeetingError.UnknownError()) }
        }
    }

    private suspend fun initCore(meetingInfo: MeetingInfo): MeetingError? {
        RtkLogger.info("Controller.init")
        // Disposes the internal emitter before any new controller registers on it, which matters
        // when initForSwitch rebuilds a session.
        internalEventEmitter.dispose()
        // Trace.beginSection must be paired on the same thread, so the finally block ends it on
        // every exit, including the early token-failure return.
        Trace.beginSection("initCore")
        try {
            // A token that fails to decode returns InvalidAuthToken before any controller is
            // created, so no network call happens.
            val payload = when (val decodeResult = AuthTokenDecoder().decode(meetingInfo.authToken)) {
                is AuthTokenDecoder.DecodeResult.Success -> decodeResult.payload
                is AuthTokenDecoder.DecodeResult.Failure -> {
                    RtkLogger.error("Controller.init::authToken decode failed::" + decodeResult.message)
                    return MeetingError.InvalidAuthToken()
                }
            }
            RtkLogger.setPostInitInfo(payload.orgId, payload.meetingId)
            // A random cookie pairs this async trace section with its end call.
            val traceCookie = Random.nextInt()
            Trace.beginAsyncSection("metaController.init", traceCookie)
            // The meta controller must exist first, because the API client, the socket service and
            // every submodule read peer id, meeting id, meeting type and config from it.
            _metaController = MetaController(
                payload,
                meetingInfo,
                _eventController,
                meetingClient,
                PeerIdGenerator(),
                serialScope,
            )
            _metaController.init()
            _metaController._meetingState = RtkMeetingState.InitStarted
            Trace.endAsyncSection("metaController.init", traceCookie)

            // doInit fills in the meeting state that follows InitStarted: InitCompleted for a null
            // result, InitFailed otherwise.
            val error = doInit(meetingInfo)
            if (error == null) {
                _metaController._meetingState = RtkMeetingState.InitCompleted
            } else {
                _metaController._meetingState = RtkMeetingState.InitFailed
            }
            return error
        } finally {
            Trace.endSection()
        }
    }

    /**
     * coroutineScope lets the call-stats and ICE-server requests run alongside getParticipantInfo.
     * If either child throws, the scope cancels and the exception reaches initInternal's catch.
     */
    private suspend fun doInit(meetingInfo: MeetingInfo): MeetingError? = coroutineScope {
        _apiClient = ApiClient(_metaController, _platformUtilsProvider)
        // The permission controller is built before the submodules, because askDevicePermissions
        // and SelfController both use it.
        _permissionController = createPermissionController()
        val deferredCallStats = async {
            initialiseCallStatsClient(getBaseDomain(meetingInfo.baseDomain), _apiClient)
        }
        // Both deferred values are awaited only near the end of initMeetingSubmodules, just before
        // the SFU client needs them.
        val deferredIceServers = async { _apiClient.getICEServers() }
        // Participant info supplies the preset permissions (polls, host, chat, recording,
        // transcription, connected meetings) used throughout initMeetingSubmodules.
        val participantInfo = _apiClient.getParticipantInfo()
        val mediaSocketIdProvider = MediaSocketEventIdProvider()
        sockratesSocketService = SockratesSocketService(
            _metaController,
            sockratesSocketServiceConnectionState,
            serialScope,
        )
        // Connecting starts here, but the socket may still be connecting while submodules are
        // wired. joinRoomInternal is what waits for Connected.
        sockratesSocketService.connect()
        initMeetingSubmodules(mediaSocketIdProvider, participantInfo, deferredCallStats, deferredIceServers)
        null
    }

    internal fun createPermissionController(): PermissionController {
        val controller = PermissionController(_platformUtilsProvider)
        controller.init()
        return controller
    }

    private suspend fun askDevicePermissions(meetingConfig: MeetingConfig) {
        val enableAudio = meetingConfig.enableAudio
        val enableVideo = meetingConfig.enableVideo
        // With both audio and video disabled in the config, no platform permission prompt happens.
        if (!enableAudio && !enableVideo) {
            return
        }
        // Both callbacks only log, so later checks such as isPermissionGranted decide what is
        // enabled.
        permissionController.askPermissions(
            enableAudio,
            enableVideo,
            { RtkLogger.info("both audio and video platform permissions are granted") },
            { RtkLogger.info("we do not have access to audio/video permissions") },
        )
    }

    /**
     * Order matters throughout: each controller needs the ones built before it, for example
     * SelfController needs the participant controller, chat and waitlist need selfParticipant, and
     * RtkParticipants needs the waitlist controller.
     */
    internal suspend fun initMeetingSubmodules(
        mediaSocketIdProvider: MediaSocketEventIdProvider,
        participantInfo: ParticipantInfo,
        deferredCallStats: Deferred<CallStats>,
        deferredIceServers: Deferred<List<IceServerData>>,
    ) {
        val traceCookie = Random.nextInt()
        Trace.beginAsyncSection("initMeetingSubmodules", traceCookie)
        // Permissions are requested before any controller is built, so the grant state is settled
        // when audio and video are enabled further down.
        askDevicePermissions(metaController.meetingConfig)

        // One room event handler is shared by the media room controller and the host and
        // participant controllers.
        val socketRoomEventHandler = SocketRoomEventHandler(sockratesSocketService)
        val pollPermissions = participantInfo.presetInfo.permissions.polls
        pollsController = PollsSocketServiceController(pollPermissions, sockratesSocketService)
        pollsController.copy(pollsEventListener)
        pollsEventListener = pollsController

        val mediaNodeSocketHandler = MediaNodeSocketHandler(
            sockratesSocketService,
            mediaSocketIdProvider,
            BaseApiService.json,
            metaController,
            apiClient,
        )
        // Self, participant and SFU controllers are passed as lambdas because they are assigned
        // later in this method. They are read only when the media room controller calls them.
        val mediaRoomController = MediaRoomController(
            mediaNodeSocketHandler,
            BaseApiService.json,
            sockratesSocketService,
            socketRoomEventHandler,
            _metaController,
            _eventController,
            _internalEventsEmitter,
            _platformUtilsProvider,
            _apiClient,
            pollsController,
            meetingClient,
            { _selfController },
            { _participantController },
            { _sfuUtils },
        )
        // Registering on the internal emitter is how this controller receives InternalEvents. The
        // same step is repeated for each controller below that needs them.
        internalEventEmitter.addListener(mediaRoomController)
        _roomNodeController = mediaRoomController

        // The cast relies on _roomNodeController having just been set to a MediaRoomController.
        val hostSocketServiceController = HostSocketServiceController(
            mediaSocketIdProvider,
            participantInfo.presetInfo.permissions.host,
            sockratesSocketService,
            roomNodeController as MediaRoomController,
            socketRoomEventHandler,
        )
        _hostController = hostSocketServiceController

        _participantController = ParticipantController(
            participantInfo,
            platformUtilsProvider.videoUtils,
            hostController,
            roomNodeController,
            serialScope,
            _eventController,
            _metaController.meetingType,
            socketRoomEventHandler,
            EventMulticaster(),
        )
        internalEventEmitter.addListener(_participantController)
        _participantController.copy(participantEventListener)
        participantEventListener = _participantController

        _selfController = SelfController(
            _permissionController,
            internalEventEmitter,
            metaController.peerId,
            _platformUtilsProvider.mediaUtils,
            participantInfo,
            _participantController,
            metaController,
            hostController,
            sockratesSocketService,
            serialScope,
            platformUtilsProvider.videoUtils,
            _eventController,
        )
        internalEventEmitter.addListener(_selfController)
        _selfController.copy(selfEventListeners)
        selfEventListeners = _selfController
        // The participant controller gets the self participant only after SelfController exists,
        // closing the dependency loop between the two.
        _participantController.selfParticipant = _selfController.selfParticipant

        // initChatModule also sets chatController, which must happen before it is added to the
        // emitter on the next line.
        chat = initChatModule(participantInfo)
        internalEventEmitter.addListener(chatController)

        _waitlistController = createWaitlistController(mediaSocketIdProvider)
        _waitlistController.copy(waitlistEventListener)
        waitlistEventListener = _waitlistController
        // The participant controller receives the waitlist controller after both exist, for the
        // same reason as selfParticipant above.
        participantController.waitlistController = _waitlistController
        internalEventEmitter.addListener(_waitlistController)

        _livestreamController = LivestreamController(
            _metaController,
            _eventController,
            _apiClient,
            sockratesSocketService,
        )
        internalEventEmitter.addListener(_livestreamController)

        _participants = RtkParticipants(_participantController, _hostController, _waitlistController)
        (roomNodeController as MediaRoomController).setRtkParticipants(_participants)

        // canRecord comes from the preset permissions, so a participant without that permission
        // still gets a recording object.
        recording = initialiseRecording(_apiClient, participantInfo.presetInfo.permissions.canRecord())
        recordingController = recording.recordingController
        recordingController.copy(recordingEventListeners)
        recordingEventListeners = recordingController

        poll = RtkPolls(pollsController)
        meta = RtkMeta(_metaController)

        _aiController = AiController(
            sockratesSocketService,
            _apiClient,
            serialScope,
            participantInfo.presetInfo.permissions.miscellaneous.transcriptionEnabled,
            aiEventListeners,
        )
        // The AI controller starts at once. leaveRoom, leaveRoomForSwitch and release each stop
        // it.
        _aiController.start()
        _ai = RtkAi(_aiController)

        _pluginsSocketHandler = DefaultPluginsSocketHandler(sockratesSocketService, BaseApiService.json)
        // The store manager must exist before initPluginsFeature, which hands _stores to
        // ClientPluginsController. It reads peerId through a function reference, so it always sees
        // the current value.
        _stores = RtkStoreManager(
            _pluginsSocketHandler,
            pluginsScope,
            metaController::peerId,
            metaController.meetingId,
        )
        plugins = initPluginsFeature(internalEventEmitter, _eventController)
        pluginsController = plugins.pluginsController
        pluginsController.copy(pluginsEventListener)
        pluginsEventListener = pluginsController

        // Stage needs the participant controller, the self controller and the room node
        // controller, all assigned above.
        _stage = initStageFeature()

        val connectedMeetingsPermissions = participantInfo.presetInfo.permissions.connectedMeetings
        _connectedMeetings = initConnectedMeetingsFeature(
            connectedMeetingsPermissions.canAlterConnectedMeetings,
            connectedMeetingsPermissions.canSwitchConnectedMeetings,
            connectedMeetingsPermissions.canSwitchToParentMeeting,
            _selfController.self.userId,
        )

        livestream = RtkLivestream(_livestreamController)

        val sfuSocketHandler = SFUSocketHandler(sockratesSocketService, mediaSocketIdProvider)
        // The first point that awaits the concurrent requests from doInit. A failed request throws
        // here and fails the whole init.
        callStatsClient = deferredCallStats.await()
        val iceServers = deferredIceServers.await()
        _sfuUtils = RtkSfuClient(
            _participants,
            sfuSocketHandler,
            callStatsClient,
            _platformUtilsProvider,
            _metaController,
            _permissionController,
            _selfController,
            _apiClient,
            _participantController,
            iceServers,
        )
        _selfController.sfuUtils = _sfuUtils

        // Video starts enabled only when the config asks for it, the preset allows publishing, and
        // the camera permission is granted. For example, with enableVideo true but camera denied,
        // it starts disabled.
        _selfController.self._videoEnabled = metaController.meetingConfig.enableVideo &&
            _selfController.canPublishVideo() &&
            permissionController.isPermissionGranted(PermissionType.CAMERA)
        _selfController.self._audioEnabled = metaController.meetingConfig.enableAudio &&
            _selfController.canPublishAudio() &&
            permissionController.isPermissionGranted(PermissionType.MICROPHONE)

        // SFU initialisation runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            (_sfuUtils as IRtkSfu).init()
        }

        // Feature controllers are started only after the SFU client and self state are in place.
        // Livestream starts only when the meeting type is LIVESTREAM.
        _permissionController.init()
        pollsController.init()
        recordingController.init()
        connectedMeetingsController.init()
        if (metaController.meetingType == RtkMeetingType.LIVESTREAM) {
            _livestreamController.init()
        }
        _roomNodeController.init()

        // Media utilities receive the fully built self controller on the main dispatcher as the
        // last step.
        withContext(Dispatchers.Main) {
            platformUtilsProvider.mediaUtils.init(_selfController)
        }
        Trace.endAsyncSection("initMeetingSubmodules", traceCookie)
    }

    private fun initialiseRecording(apiClient: IApiClient, canRecord: Boolean): RtkRecording {
        // Recording gets its own single-threaded scope, shared by its controller and the
        // RtkRecording wrapper.
        val scope = CoroutineScope(newSingleThreadContext("RealtimeKitRecording"))
        val controller = RecordingSocketServiceController(apiClient, canRecord, sockratesSocketService, scope)
        return RtkRecording(controller, scope)
    }

    private suspend fun joinRoomInternal(
        onRoomJoined: (() -> Unit)? = null,
        onRoomJoinFailed: ((MeetingError) -> Unit)? = null,
    ) {
        val traceCookie = Random.nextInt()
        Trace.beginAsyncSection("joinRoomInternal", traceCookie)
        RtkLogger.info("Controller.joinRoom")

        val connectionTraceCookie = Random.nextInt()
        Trace.beginAsyncSection("sockratesSocketServiceConnectionState.first", connectionTraceCookie)
        // Wait up to 5 seconds for the socket to connect
        val connected = withTimeoutOrNull(5000.toDuration(DurationUnit.MILLISECONDS)) {
            sockratesSocketServiceConnectionState.first { it is WebSocketConnectionState.Connected }
        }
        // On timeout, the failure event and the callback both report JoinRoomFailed, and the room
        // node controller is never asked to join.
        if (connected == null) {
            eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
            Trace.endAsyncSection("sockratesSocketServiceConnectionState.first", connectionTraceCookie)
            return
        }
        Trace.endAsyncSection("sockratesSocketServiceConnectionState.first", connectionTraceCookie)

        // Success runs the caller's callback on the main dispatcher, then sends the call-join stat
        // and notifies connected meetings. Failure forwards only the room node controller's error.
        roomNodeController.joinRoom(
            {
                if (onRoomJoined != null) {
                    MainScope().launch { onRoomJoined() }
                }
                sendCallJoinCallStatEvent()
                connectedMeetingsController.onJoin()
            },
            { meetingError ->
                if (onRoomJoinFailed != null) {
                    MainScope().launch { onRoomJoinFailed(meetingError) }
                }
            },
        )
        Trace.endAsyncSection("joinRoomInternal", traceCookie)
        RtkLogger.info("Controller.joinRoom completed")
    }

    override suspend fun joinRoom() {
        joinRoomInternal()
    }

    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (MeetingError) -> Unit) {
        joinRoomInternal(onRoomJoined, onRoomJoinFailed)
    }

    override suspend fun leaveRoom() {
        RtkLogger.info("Controller.leaveRoom")
        // Teardown order: stop chat rate-limit collection, announce the leave, leave the media
        // room, then stop plugins, AI, the socket and meta state before the leave event and
        // listener disposal.
        chatController.stopRateLimitResetEventCollection()
        eventController.triggerEvent(RtkEventType.OnMeetingRoomLeaveStarted)
        roomNodeController.leaveMediaRoomExt("leaveRoom")
        plugins.clear()
        _aiController.stop()
        sockratesSocketService.disconnect()
        sockratesSocketService.clear()
        metaController.clear()
        eventController.triggerEvent(RtkEventType.OnMeetingRoomLeave)
        participantController.releaseListeners()
        // Disposing listeners here, unlike in leaveRoomForSwitch, detaches everything registered
        // on the internal emitter and the feature controllers.
        disposeListeners()
        withContext(Dispatchers.Main) {
            platformUtilsProvider.mediaUtils.release()
        }
        meetingClient = null
        // Resetting the flag lets a later init on this Controller run again.
        initCompleted.value = false
        RtkLogger.info("Controller.leaveRoom completed")
        // Drains the logger after the completion log line so that line is included.
        RtkLogger.drain()
    }

    /**
     * Same teardown as leaveRoom, except no leave events are triggered, no listeners are disposed
     * and the logger is not drained, so app listeners survive into the switched meeting.
     */
    private suspend fun leaveRoomForSwitch() {
        RtkLogger.info("Controller::leaveRoomForSwitch")
        chatController.stopRateLimitResetEventCollection()
        roomNodeController.leaveMediaRoomExt("roomSwitch")
        plugins.clear()
        _aiController.stop()
        sockratesSocketService.disconnect()
        sockratesSocketService.clear()
        metaController.clear()
        participantController.releaseListeners()
        withContext(Dispatchers.Main) {
            platformUtilsProvider.mediaUtils.release()
        }
        meetingClient = null
        initCompleted.value = false
        RtkLogger.info("Controller::leaveRoomForSwitch completed")
    }

    internal fun disposeListeners() {
        // Internal listeners go first, then each feature controller is disposed. All of these
        // controllers must already be assigned.
        internalEventEmitter.dispose()
        chatController.stopRateLimitResetEventCollection()
        chatController.dispose()
        pollsController.dispose()
        stageController.dispose()
        participantController.dispose()
        pluginsController.dispose()
        recordingController.dispose()
        waitlistController.dispose()
        selfController.dispose()
        connectedMeetingsController.dispose()
    }

    override suspend fun release(
        onReleaseSuccess: (() -> Unit)?,
        onReleaseFailed: ((MeetingError) -> Unit)?,
    ) {
        // The inner catch turns any teardown exception into UnknownError for onReleaseFailed. The
        // outer finally drains the logger on both paths.
        try {
            try {
                chatController.stopRateLimitResetEventCollection()
                roomNodeController.leaveMediaRoomExt("release")
                // Media utilities are disposed before leaving plugins and AI, and released on the
                // main dispatcher only after listeners are gone.
                platformUtilsProvider.mediaUtils.dispose()
                plugins.clear()
                _aiController.stop()
                sockratesSocketService.disconnect()
                // The public event controller is disposed here. leaveRoom does not do this, so
                // release is the step that ends event delivery.
                eventController.dispose()
                disposeListeners()
                meetingClient = null
                initCompleted.value = false
                withContext(Dispatchers.Main) {
                    platformUtilsProvider.mediaUtils.release()
                }
                onReleaseSuccess?.invoke()
            } catch (e: Exception) {
                RtkLogger.error("Controller::release::failed", e)
                onReleaseFailed?.invoke(MeetingError.UnknownError())
            }
        } finally {
            RtkLogger.drain()
        }
    }

    override val self: RtkSelfParticipant
        get() = selfController.self

    override val polls: RtkPolls
        get() = poll

    override val ai: RtkAi
        get() = _ai

    internal fun initialiseCallStatsClient(baseDomain: String, apiClient: IApiClient): CallStats {
        // Any base domain other than the two hosts compared here selects STAGING. For example, a
        // URL ending in v2 goes through getBaseDomain to the first host and selects PRODUCTION,
        // while a custom domain selects STAGING.
        val environment = if (baseDomain != "dyte.io" && baseDomain != RtkMeetingInfo.DEFAULT_BASE_DOMAIN) {
            Environment.STAGING
        } else {
            Environment.PRODUCTION
        }
        // Call stats run on their own single-threaded scope.
        val scope = CoroutineScope(newSingleThreadContext("CallStatsScopeScope"))
        return CallStats(object : CallStatsObserver {}, environment, apiClient, RtkLogger, scope)
    }

    private fun sendCallJoinCallStatEvent() {
        val deviceInfo = DeviceInfo(
            isMobile = true,
            osName = platformUtilsProvider.platformUtils.osName,
            osVersion = platformUtilsProvider.platformUtils.osVersion,
            cpus = 0,
            memory = null,
        )
        // GROUP_CALL is sent as groupCall. Any other type is sent by its enum name, for example
        // LIVESTREAM stays LIVESTREAM.
        val meetingType = when (metaController.meetingType) {
            RtkMeetingType.GROUP_CALL -> "groupCall"
            else -> metaController.meetingType.name
        }
        val peerMetaData = PeerMetaData(
            emptyMap(),
            deviceInfo,
            null,
            selfController.self.id,
            selfController.self.userId,
            metaController.roomUuid,
            emptyMap(),
            null,
            meetingType,
            "mobile-core",
            BuildKonfig.sdkVersion,
        )
        // Runs only from the join-success path, after callStatsClient has been awaited in
        // initMeetingSubmodules.
        callStatsClient.sendCallJoinEvent(peerMetaData)
    }

    private fun initPluginsFeature(
        internalEventsEmitter: EventEmitter<InternalEvents>,
        flutterNotifier: EventController,
    ): RtkPlugins {
        val meetingId = metaController.meetingId
        // Each plugin id is the meeting id and config id joined by a colon. For example, meeting
        // m1 with plugin config p7 gives m1:p7. Self id is read through a lambda, so the current
        // self controller is always used.
        val rtkPlugins = _pluginConfigs.map { config ->
            RtkPlugin(
                "$meetingId:${config.id}",
                config.name,
                config.icon,
                config.url,
                config.permissions,
                { _selfController.self.id },
                _platformUtilsProvider,
                pluginsScope,
            )
        }
        val clientPluginsController = ClientPluginsController(
            rtkPlugins,
            _stores,
            flutterNotifier,
            { _selfController.self.id },
            internalEventsEmitter,
        )
        return RtkPlugins(clientPluginsController)
    }

    private fun initChatModule(participantInfo: ParticipantInfo): RtkChat {
        // The factory needs the self participant, so this must run after SelfController is
        // created.
        val rtkChat = RtkChatFactory(
            _selfController.selfParticipant,
            participantInfo.presetInfo.permissions.privateChat,
            sockratesSocketService,
            apiClient,
            platformUtilsProvider,
            metaController.meetingId,
        ).create()
        chatController = rtkChat.chatController
        // The emitter held before init is handed to the new chat controller, then the field points
        // at the controller.
        chatController.copy(chatEventListeners)
        chatEventListeners = chatController
        return rtkChat
    }

    private fun initStageFeature(): RtkStage {
        // Stage gets its own single-threaded scope, shared by the controller and the RtkStage
        // wrapper.
        val scope = CoroutineScope(newSingleThreadContext("RealtimeKitStage"))
        stageController = StageSocketServiceController(
            scope,
            sockratesSocketService,
            participantController,
            _selfController,
            platformUtilsProvider.mediaUtils,
            internalEventEmitter,
            metaController.meetingType,
            roomNodeController,
        )
        // Listeners are copied before init. The controller joins the internal emitter only after
        // init has run.
        stageController.copy(stageEventListeners)
        stageEventListeners = stageController
        stageController.init()
        internalEventEmitter.addListener(stageController)
        return RtkStage(metaController.meetingType, stageController, scope)
    }

    private fun initConnectedMeetingsFeature(
        canAlterConnectedMeetings: Boolean,
        canSwitchConnectedMeetings: Boolean,
        canSwitchToParentMeeting: Boolean,
        selfUserId: String,
    ): RtkConnectedMeetings {
        // The controller receives switchToConnectedMeeting as a callback, which lets a switch
        // request tear down and rebuild this whole Controller.
        connectedMeetingsController = ConnectedMeetingsSocketServiceController(
            sockratesSocketService,
            serialScope,
            canAlterConnectedMeetings,
            canSwitchConnectedMeetings,
            canSwitchToParentMeeting,
            selfUserId,
            this::switchToConnectedMeeting,
        )
        connectedMeetingsController.copy(connectedMeetingsEventListeners)
        connectedMeetingsEventListeners = connectedMeetingsController
        _participantController.addListener(object : RtkParticipantsEventListener {})
        return RtkConnectedMeetings(connectedMeetingsController, serialScope)
    }

    internal suspend fun switchToConnectedMeeting(meetingId: String, authToken: String): MeetingError? {
        RtkLogger.info("Controller::switchToConnectedMeeting - starting switch to meetingId=$meetingId")
        // Without a client there is nothing to rejoin with, so the switch fails before any
        // teardown.
        val client = meetingClient
            ?: return MeetingError.UnknownError("Cannot switch meeting: meetingClient is null")
        // Audio and video state and the base domain are captured first, because leaveRoomForSwitch
        // clears the session they come from.
        val audioEnabled = selfController.self.audioEnabled
        val videoEnabled = selfController.self.videoEnabled
        val baseDomain = _baseDomain
        RtkLogger.info(
            "Controller::switchToConnectedMeeting - captured state: audio=$audioEnabled, video=$videoEnabled"
        )

        leaveRoomForSwitch()
        RtkLogger.info("Controller::switchToConnectedMeeting - left current room")

        // The client is restored before re-initialising, because initCore hands meetingClient to
        // the new MetaController.
        meetingClient = client
        // The new token is used with the captured settings. For example, if audio was on and video
        // off, the new meeting starts with enableAudio true and enableVideo false.
        val initError = initForSwitch(RtkMeetingInfo(authToken, audioEnabled, videoEnabled, baseDomain))
        if (initError != null) {
            return initError
        }
        RtkLogger.info("Controller::switchToConnectedMeeting - initialised new meeting meetingId=$meetingId")

        // The deferred turns the callback-based join into a suspending wait. It resumes with null
        // on success or with the join error.
        val joinResult = CompletableDeferred<MeetingError?>()
        client.joinRoom(
            { joinResult.complete(null) },
            { error ->
                RtkLogger.error("Controller::switchToConnectedMeeting - join failed: $error")
                joinResult.complete(error)
            },
        )
        val joinError = joinResult.await()
        RtkLogger.info(
            "Controller::switchToConnectedMeeting - completed for meetingId=$meetingId, joinError=$joinError"
        )
        return joinError
    }

    private suspend fun initForSwitch(rtkMeetingInfo: RtkMeetingInfo): MeetingError? {
        // Takes the same lock as init but skips its completion check, because leaveRoomForSwitch
        // has already reset initCompleted to false.
        return initLock.withLock {
            try {
                _baseDomain = rtkMeetingInfo.baseDomain
                val meetingInfo = MeetingInfo(
                    rtkMeetingInfo.authToken.trim(),
                    MeetingConfig(rtkMeetingInfo.enableAudio, rtkMeetingInfo.enableVideo),
                    rtkMeetingInfo.baseDomain,
                )
                // Unlike initInternal, no init events are triggered and no callbacks are invoked.
                // The caller gets the error as a return value.
                val error = initCore(meetingInfo)
                if (error == null) {
                    // The flag is set only on success, so a failed switch init leaves it false.
                    initCompleted.value = true
                }
                error
            } catch (e: Exception) {
                RtkLogger.error("Controller::initForSwitch::failed", e)
                MeetingError.UnknownError()
            }
        }
    }

    private fun createWaitlistController(
        mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    ): BaseWaitlistController {
        // Must run after the self, participant and host controllers exist, since the waitlist
        // controller receives all three.
        val hostSocketHandler = DefaultWaitlistHostSocketHandler(sockratesSocketService, mediaSocketEventIdProvider)
        val subscription = HiveWaitlistSubscription(sockratesSocketService)
        return HiveWaitlistController(
            hostSocketHandler,
            subscription,
            internalEventEmitter,
            _selfController.selfParticipant,
            serialScope,
            participantController,
            hostController,
        )
    }

    companion object {
        internal fun getBaseDomain(meetingInfoBaseUrl: String): String {
            // Only a literal v1 or v2 suffix maps to the fixed host. For example, a value ending
            // in v3, or a plain domain, comes back unchanged.
            if (!meetingInfoBaseUrl.endsWith("v2") && !meetingInfoBaseUrl.endsWith("v1")) {
                return meetingInfoBaseUrl
            }
            return "dyte.io"
        }
    }
}
