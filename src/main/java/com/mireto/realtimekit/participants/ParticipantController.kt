/*
 * Keeps the client-side roster of remote participants for a meeting and decides which of them fill
 * the video grid. Room socket events and peer lists come in through onPeerJoined, onPeerLeft and
 * loadRoomPeersAsParticipants, which sort peers into joinedParticipants or hiddenParticipants.
 * Grid membership then flows from selectedPeers or page slicing, through updateActiveParticipants
 * or processNewPage, into activeParticipants, gridState and executeGridTransition. Meeting-wide
 * listeners are reached through emitEvent, which stays silent until self has joined the room,
 * while per-participant listeners are reached through the multicaster on the main scope.
 * selfParticipant and waitlistController are lateinit and must be assigned before most methods
 * run.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.media.sfu.RtkSelectedPeers
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkVideoUtils
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRecorderType
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStateSocketEvent
import com.mireto.realtimekit.socket.handlers.toWebSocketMeetingPeerUser
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.JsonUtils
import com.mireto.realtimekit.utils.ReadHeavyMutableList
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.shepeliev.webrtckmp.VideoTrack

import java.util.concurrent.CancellationException

import kotlin.math.ceil
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import socket.room.Peer
import socket.room.StageType

/**
 * EventEmitter fans meeting-wide events out to RtkParticipantsEventListener. The constructor
 * starts collecting room socket events and active-speaker changes at once, so those collectors run
 * in scope for as long as scope lives.
 */
internal class ParticipantController(
  private val participantInfo: ParticipantInfo,
  internal val videoUtils: IRtkVideoUtils?,
  private val hostController: IHostController,
  internal val roomNodeController: IRoomNodeController,
  private val scope: CoroutineScope,
  private val flutterNotifier: IEventController,
  private val meetingType: RtkMeetingType,
  private val roomSocketHandler: RoomSocketHandler,
  private val participantUpdateMulticaster: EventMulticaster<String, RtkParticipantUpdateListener>,
) : EventEmitter<RtkParticipantsEventListener>(),
  IParticipantController,
  InternalEvents {

  /**
   * Must be assigned before emitEvent, triggerOnUpdate or handleSocketServiceRoomJoined use it,
   * because each of them reads it, and reading a lateinit property before assignment throws.
   */
  internal lateinit var waitlistController: BaseWaitlistController

  /**
   * The self participant object for this client.
   */
  internal lateinit var selfParticipant: RtkSelfParticipant

  /**
   * Null until selfParticipant is assigned, so callers can test for self without risking the
   * lateinit access exception.
   */
  internal val self
    get() =
      if (::selfParticipant.isInitialized) selfParticipant else null

  /**
   * Every visible remote participant known to this client, in arrival order. Self, hidden and
   * recorder peers are never stored here. Page slicing in setPage depends on this order.
   */
  internal val joinedParticipants: WriteHeavyMutableList<RtkRemoteParticipant> =
    WriteHeavyMutableList()
  /**
   * Participants on the current grid page, rebuilt wholesale by executeUpdateActiveParticipants
   * and processNewPage. It can hold the same participant twice when a compulsory id is also
   * pinned, which is why change events pass it through distinctBy.
   */
  internal val activeParticipants = ReadHeavyMutableList<RtkRemoteParticipant>()
  /**
   * Peers flagged hidden or recorder. They never reach the grid or join events, but their ids are
   * kept so that later join events and room peer loads for them are skipped.
   */
  private val hiddenParticipants = ReadHeavyMutableList<RtkRemoteParticipant>()
  internal val broadcastRateLimiter = ParticipantsBroadcastRateLimiter()
  internal val gridState = GridState()
  private val selectedPeers = RtkSelectedPeers()

  /**
   * Returns a fresh copy, so callers cannot change gridState's own set.
   */
  override val currentActiveGridParticipants: Set<String>
    get() = gridState.activeParticipantIds.toMutableSet()

  /**
   * Latest arguments given to updateActiveParticipants. The debounced job reads whatever is here
   * when it wakes, so only the last call in a burst is executed.
   */
  private var pendingUpdateParams: Pair<List<String>, Boolean>? = null
  private var updateActiveParticipantsJob: kotlinx.coroutines.Job? = null


  override val currentPageNumber: Int
    get() = gridPagesInfo.currentPageNumber

  /**
   * Gates onSelectedPeers: server peer selections are applied only while this is 0.
   */
  private var requestedPageNumber: Int = 0

  /**
   * Looked up on every read, so it turns null as soon as the pinned peer leaves
   * joinedParticipants, even while pinnedParticipantId is still set.
   */
  internal val pinnedParticipant: RtkRemoteParticipant?
    get() = joinedParticipants.find { it.id == pinnedParticipantId }

  /**
   * Filters on the presence of a screen share track, not on the _screenShareEnabled flag that the
   * screen share callbacks set.
   */
  internal val screenShareParticipants: List<RtkRemoteParticipant>
    get() = joinedParticipants.filter {
      it._screenShareTrack != null
    }

  /**
   * Id of the pinned remote participant; a pinned self is tracked by selfParticipant instead. It
   * may name a peer that has not joined yet, in which case onPinPeer sends no pin event.
   */
  private var pinnedParticipantId: String? = null

  /**
   * The id of the participant who is currently the active speaker.
   */
  internal var activeSpeakerId: String? = null

  /**
   * Written only by updatePageCount, which is also the only place where currentPageNumber changes.
   */
  override var gridPagesInfo = GridInfo(
    totalPages = 0, currentPageNumber = 0, hasNextPage = false, hasPreviousPage = false
  )
    private set

  /**
   * Separate scope, used only to deliver per-participant listener callbacks on the main
   * dispatcher.
   */
  private val mainScope = MainScope()

  init {
    subscribeToMeetingRoomEvents()
  }

  /**
   * Drops every per-participant listener registered through the multicaster, for all participant
   * ids.
   */
  internal fun releaseListeners() {
    participantUpdateMulticaster.clearAll()
  }

  /**
   * Both collectors are launched in scope and stop only when scope is cancelled. Active-speaker
   * changes are ignored until selfParticipant is set, because the handlers they reach emit events,
   * and those events read self.
   */
  private fun subscribeToMeetingRoomEvents() {
    roomSocketHandler.roomEvents.onEach { handleRoomSocketServiceEvent(it) }.launchIn(scope)

    selectedPeers.activeSpeakerId.onEach { speaker ->
      if (!::selfParticipant.isInitialized) return@onEach
      onHiveActiveSpeakerChanged(speaker)
    }.launchIn(scope)
  }

  override fun getVideoView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? =
    videoUtils?.getVideoView(rtkMeetingParticipant)

  /**
   * Unlike getVideoView, this logs an error when no videoUtils was supplied; both return null in
   * that case.
   */
  override fun getScreenShareView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? {
    return videoUtils?.getScreenShareView(rtkMeetingParticipant) ?: run {
      RtkLogger.error("ParticipantController::getScreenShareView::videoUtils is null")
      null
    }
  }

  /**
   * Adds or reconciles a single remote peer, and the order of checks matters. Self is dropped
   * first, then hidden and recorder peers are parked in hiddenParticipants. A known id only has
   * its stage status reconciled, while a new id is appended and may trigger a grid reload. Only
   * the new-participant path emits onParticipantJoin.
   */
  internal fun onPeerJoined(
    meetingPeerUser: WebSocketMeetingPeerUser
  ) {
    if (meetingPeerUser.id == selfParticipant.id) {
      // do not add self in current participant list
      return
    }

    val rtkRemoteParticipant = WebSocketMeetingPeerUser.toRtkRemoteParticipant(
      meetingPeerUser,
      selfParticipant,
      participantController = this,
      hostController = hostController,
    )


    // The converter may reject the peer; nothing is recorded in that case.
    if (rtkRemoteParticipant == null) {
      return
    }

    if (rtkRemoteParticipant.flags.hiddenParticipant || rtkRemoteParticipant.flags.recorder) {
      if (rtkRemoteParticipant.id != selfParticipant.id) {
        hiddenParticipants.add(rtkRemoteParticipant)
        return
      }
    }

    // A peer already recorded as hidden stays hidden, even if a later event no longer flags it.
    if (hiddenParticipants.any { it.id == rtkRemoteParticipant.id }) {
      RtkLogger.debug("ParticipantController::onPeerJoined::skipped_hidden::${rtkRemoteParticipant.id}")
      return
    }

    val existingParticipant = joinedParticipants.find { it.id == rtkRemoteParticipant.id }

    if (existingParticipant == null) {
      joinedParticipants.add(rtkRemoteParticipant)

      // The grid asked for this peer before it had joined, so it is activated now. The pending
      // mark is cleared even when activation fails, so the id does not stay pending.
      if (gridState.pendingActivations.contains(rtkRemoteParticipant.id)) {
        scope.launch {
          try {
            roomNodeController.activatePeers(listOf(rtkRemoteParticipant.id))
            gridState.markPeerActivated(rtkRemoteParticipant.id)
            RtkLogger.debug("ParticipantController::onPeerJoined::activated_pending_peer::${rtkRemoteParticipant.id}")
          } catch (e: Exception) {
            RtkLogger.error("ParticipantController::onPeerJoined::activation_failed::${rtkRemoteParticipant.id}", e)
            gridState.markPeerActivated(rtkRemoteParticipant.id)
          }
        }
      }
    } else {
      // A repeat join for a known peer: only the stage status can change here. The grid is rebuilt
      // when it does, because webinar page 0 depends on who is on stage.
      val incomingStageStatus =
        StageStatus.fromWebsocketStageStatus(meetingPeerUser.stageStatus)

      if (shouldReconcileStageStatus(incomingStageStatus, existingParticipant.stageStatus)) {
        existingParticipant._stageStatus = incomingStageStatus
        RtkLogger.debug("ParticipantController::onPeerJoined::updated_stage_status::${rtkRemoteParticipant.id}::${existingParticipant.stageStatus}")
        scope.launch { refreshGridParticipants(false) }
      }
    }

    // The page count is updated before the join event, so listeners see the new totals. On page 0
    // the backfilled list is rebuilt. On later pages the page is reloaded only if it still has
    // free slots: with maxParticipantsPerPage 6 and 4 active it reloads, but with 6 active it does
    // not.
    if (existingParticipant == null) {
      updatePageCount()
      emitEvent { it.onParticipantJoin(rtkRemoteParticipant) }
      val currentPage = currentPageNumber
      val isFirstPage = currentPage == 0
      if (isFirstPage) {
        scope.launch { refreshGridParticipants(false) }
      } else {
        // As long as active participants are less than maxParticipantsPerPage
        // reload the current page
        if (activeParticipants.size < participantInfo.presetInfo.gridInfo.maxParticipantsPerPage) {
          scope.launch { setPage(currentPage) }
        }
      }
    }
  }

  /**
   * Removes a departed peer and repairs pin, screen share, page and grid state. A peer not in
   * joinedParticipants is only removed from hiddenParticipants, with at most a page-0 refresh. The
   * leave event is emitted only for visible participants.
   */
  internal fun onPeerLeft(peerId: String) {
    if (peerId == selfParticipant.id) {
      // self is not tracked as a remote participant
      return
    }
    val participant = joinedParticipants.find { it.id == peerId }
    var needsRefresh: Boolean = false
    var deleted = false
    if (participant == null) {
      deleted = hiddenParticipants.removeAll { it.id == peerId }
    }

    // needsRefresh is set only when the leaving peer was on the page-0 grid.
    if (activeParticipants.any { it.id == participant?.id } && currentPageNumber == 0) {
      needsRefresh = true
    }

    if (deleted || participant == null) {
      if (needsRefresh || participant != null && currentPageNumber == 0) {
        scope.launch { refreshGridParticipants(false) }
      }
      return
    }


    // An ongoing screen share is torn down and announced as stopped before the leave event.
    if (participant._screenShareTrack != null) {
      videoUtils?.destroyScreenShare(participant)
      emitEvent { it.onScreenShareUpdate(participant, false) }
    }
    // Clearing the pin here means meeting listeners get onParticipantUnpinned before
    // onParticipantLeave.
    if (pinnedParticipantId != null && participant.id == pinnedParticipantId) {
      val unpinnedParticipant = joinedParticipants.find { it.id == pinnedParticipantId }
      pinnedParticipantId = null
      if (unpinnedParticipant != null) {
        dispatchParticipantUpdate(unpinnedParticipant.id) {
          it.onUnpinned(
            unpinnedParticipant
          )
        }
        emitEvent { it.onParticipantUnpinned(unpinnedParticipant) }
      }
    }

    joinedParticipants.remove(participant)
    videoUtils?.destroyView(participant)
    // wasActive is read from activeParticipants, which still holds the peer after its removal from
    // joinedParticipants. The setPage call that follows rebuilds the page without it.
    val wasActive = activeParticipants.any { it.id == participant.id }
    updatePageCount()
    val currentPageNumber = currentPageNumber

    // Example with 6 per page: on page 1 with 5 joined peers left, everyone fits, so the grid
    // returns to page 0; with 9 left, page 1 is reloaded in place.
    if (wasActive) {
      if (currentPageNumber == 1
        && joinedParticipants.size < participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
      ) {
        // Everyone fits on a single page again, so jump back to the first page.
        scope.launch { setPage(0) }
      } else {
        // Reload the current page
        scope.launch { setPage(currentPageNumber) }
      }
    }
    emitEvent { it.onParticipantLeave(participant) }

    // Reads the property rather than the local copy taken above; page 0 is refreshed after every
    // visible departure.
    if (needsRefresh || this.currentPageNumber == 0) {
      scope.launch { refreshGridParticipants(false) }
    }
  }

  /**
   * Recomputes totalPages and the navigation flags from joinedParticipants. Webinars always have
   * one page and no navigation. Otherwise, fewer joined peers than maxParticipantsPerPage gives 1
   * page, and more gives ceil(count / max) + 1: 10 peers at 6 per page gives ceil(1.67) + 1 = 3
   * pages, with hasNextPage true on pages 0 and 1. Passing currentPageNumber is how setPage
   * records the new page.
   */
  private fun updatePageCount(currentPageNumber: Int = this.currentPageNumber) {
    val participantsCount = joinedParticipants.size
    val isWebinar = meetingType == RtkMeetingType.WEBINAR
    val totalPages =
      if (participantsCount < participantInfo.presetInfo.gridInfo.maxParticipantsPerPage || isWebinar) 1
      else ceil(joinedParticipants.size / participantInfo.presetInfo.gridInfo.maxParticipantsPerPage.toFloat()).toInt() + 1

    val newGridInfo = gridPagesInfo.copy(
      totalPages = totalPages,
      currentPageNumber = currentPageNumber,
      hasNextPage = currentPageNumber < totalPages - 1 && !isWebinar,
      hasPreviousPage = currentPageNumber > 0 && !isWebinar,
    )

    // Assigned only when something changed; otherwise the existing instance is kept.
    if (newGridInfo != gridPagesInfo) {
      gridPagesInfo = newGridInfo
    }
  }

  /**
   * Socket-driven mute. Unknown ids are logged and ignored; for known ones the flag is updated and
   * only that participant's own listeners are notified.
   */
  internal fun onPeerAudioMuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerAudioMuted::joinedParticipant with peerId $peerId not found")
      return
    }
    joinedParticipant._audioEnabled = false
    onAudioUpdate(joinedParticipant)
  }

  internal fun onPeerAudioUnmuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerAudioUnmuted::joinedParticipant with peerId $peerId not found")
      return
    }

    joinedParticipant._audioEnabled = true
    onAudioUpdate(joinedParticipant)
  }

  /**
   * Video mute also drops the participant's cached view, while unmute does not touch the view.
   */
  fun onPeerVideoMuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $peerId not found")
      return
    }

    joinedParticipant._videoEnabled = false
    videoUtils?.destroyView(joinedParticipant)
    onVideoUpdate(joinedParticipant)
  }

  fun onPeerVideoUnmuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerVideoUnmuted::joinedParticipant with peerId $peerId not found")
      return
    }

    joinedParticipant._videoEnabled = true
    onVideoUpdate(joinedParticipant)
  }

  /**
   * Same as onPeerVideoMuted, but for a participant object the caller already holds, so no lookup
   * in joinedParticipants happens.
   */
  override fun onParticipantVideoMuted(participant: RtkRemoteParticipant) {
    participant._videoEnabled = false
    videoUtils?.destroyView(participant)
    onVideoUpdate(participant)
  }

  /**
   * The new track is stored before notifying, so listeners that read the participant see it.
   */
  override fun onParticipantVideoUnmuted(
    participant: RtkRemoteParticipant,
    videoTrack: VideoTrack
  ) {
    participant._videoEnabled = true
    participant._videoTrack = videoTrack
    onVideoUpdate(participant)
  }

  /**
   * Applies a pin change from the server. A null id unpins whoever is pinned, and a blank id is
   * logged and ignored. Any other id first unpins the current holder, then either pins self
   * through its controller or records the remote id, notifies if that peer is known, and always
   * asks the room node to activate it.
   */
  internal fun onPinPeer(pinnedPeerId: String?) {
    RtkLogger.debug("ParticipantController::onPinPeer")

    fun setCurrentPeerAsNotPinned() {
      val pinnedParticipant = pinnedParticipantId

      when {
        // runCatching keeps this from throwing while selfParticipant is still unassigned. A pinned
        // self is unpinned through its own controller, and in that branch the remote pin id is
        // left as it is.
        runCatching { selfParticipant.isPinned }.getOrDefault(false) -> selfParticipant.selfController.onUnpinned()
        pinnedParticipant != null -> {

          RtkLogger.debug("ParticipantController::setCurrentPeerAsNotPinned::${pinnedParticipantId}")
          val joinedParticipant = joinedParticipants.toSafeList().find { it.id == pinnedParticipant }

          // A pinned id for a peer that has already left is simply cleared, without events.
          if (joinedParticipant == null) {
            pinnedParticipantId = null
            return
          }

          pinnedParticipantId = null

          dispatchParticipantUpdate(joinedParticipant.id) {
            it.onUnpinned(joinedParticipant)
          }
          emitEvent { it.onParticipantUnpinned(joinedParticipant) }
        }

        else -> return // No pinned participant found
      }
    }

    if (pinnedPeerId == null) {
      setCurrentPeerAsNotPinned()
      return
    }

    if (pinnedPeerId.isBlank()) {
      RtkLogger.error("ParticipantController::onPinPeer::received blank peerId")
      return
    }

    setCurrentPeerAsNotPinned()

    if (runCatching { pinnedPeerId == selfParticipant.id }.getOrDefault(false)) {
      selfParticipant.selfController.onPinned()
    } else {
      pinnedParticipantId = pinnedPeerId

      joinedParticipants.find { it.id == pinnedPeerId }?.let { newlyPinnedParticipant ->
        dispatchParticipantUpdate(newlyPinnedParticipant.id) {
          it.onPinned(newlyPinnedParticipant)
        }
        emitEvent { it.onParticipantPinned(newlyPinnedParticipant) }
      }
      scope.launch { roomNodeController.activatePeers(listOf(pinnedPeerId)) }
    }
  }

  /**
   * Ids not in joinedParticipants, such as self or hidden peers, leave activeSpeakerId unchanged
   * and emit nothing.
   */
  private fun onActiveSpeaker(id: String?) {
    RtkLogger.debug("ParticipantController::onActiveSpeaker::")
    val speakingParticipant = joinedParticipants.find { it.id == id }
    if (speakingParticipant != null) {
      activeSpeakerId = speakingParticipant.id
      emitEvent { it.onActiveSpeakerChanged(speakingParticipant) }
    } else {
      RtkLogger.warn("ParticipantController::onActiveSpeaker::did not find active")
    }
  }

  private fun onNoActiveSpeaker() {
    RtkLogger.debug("ParticipantController::onNoActiveSpeaker::")
    activeSpeakerId = null
    emitEvent { it.onActiveSpeakerChanged(null) }
  }

  /**
   * Null or blank ids from selectedPeers mean that nobody is speaking.
   */
  private fun onHiveActiveSpeakerChanged(activeSpeakerId: String?) {
    // Since we are updating the active speaker in onActiveSpeaker
    // and onNoActiveSpeaker we need to reflect the change
    when {
      activeSpeakerId.isNullOrBlank() -> onNoActiveSpeaker()
      else -> onActiveSpeaker(activeSpeakerId)
    }
  }

  override fun handleRoomJoined(peers: List<WebSocketMeetingPeerUser>) {
    val existingPeerIds = (joinedParticipants.map { it.id } + hiddenParticipants.map { it.id })
      .toHashSet()

    peers
      .filter { it.id != selfParticipant.id }
      .forEach { peer ->
        if (peer.id.isMediaOnlyPeer(usedPeerIds = existingPeerIds)) return@forEach
      }
  }

  /**
   * Turns a server selection into priorities. Selected peers get 1, 2, 3 and so on in list order,
   * and compulsory peers get -1, -2 and so on. For example, peerIds [a, b] with compulsoryPeers
   * [c] gives a=1, b=2, c=-1. Empty input changes nothing.
   */
  internal fun onSelectedPeers(
    peerIds: List<String>,
    compulsoryPeers: List<String>?,
  ) {
    if (requestedPageNumber == 0) {
      val peersWithPriority = peerIds.mapIndexed { index, peerId ->
        PeerWithPriority(
          peerId = peerId,
          priority = index + 1,
        )
      } + (compulsoryPeers ?: emptyList()).mapIndexed { index, peerId ->
        PeerWithPriority(
          peerId = peerId,
          priority = -1 * (1 + index),
        )
      }

      if (peersWithPriority.isNotEmpty()) {
        updateActiveParticipantsWithPriorities(peersWithPriority)
      }
    }

  }

  /**
   * Feeds priorities into selectedPeers, which buildBackfilledParticipantList reads. With refresh
   * set, the page-0 grid is rebuilt afterwards in scope.
   */
  override fun updateActiveParticipantsWithPriorities(
    peersWithPriority: List<PeerWithPriority>,
    refresh: Boolean
  ) {

    for (peerWithPriority in peersWithPriority) {
      selectedPeers.add(peerWithPriority.peerId, peerWithPriority.priority)
    }

    if (refresh) {
      scope.launch { refreshGridParticipants(false) }
    }

  }

  /**
   * Debounces grid updates. Each call replaces the pending arguments, cancels the previous job and
   * starts a new one that waits 100 ms. So three calls 30 ms apart run
   * executeUpdateActiveParticipants once, with the last arguments. Returns right after launching,
   * before the update happens.
   */
  override suspend fun updateActiveParticipants(
    peerIds: List<String>,
    force: Boolean
  ) {
    pendingUpdateParams = peerIds to force
    updateActiveParticipantsJob?.cancel()
    
    updateActiveParticipantsJob = scope.launch {
      delay(100.milliseconds)
      val params = pendingUpdateParams
      if (params != null) {
        val (pendingPeerIds, pendingForce) = params
        executeUpdateActiveParticipants(pendingPeerIds, pendingForce)
      }
      pendingUpdateParams = null
    }
  }

  /**
   * Rebuilds activeParticipants in the given order, skipping unknown ids, then syncs gridState and
   * runs the activation and deactivation diff. force clears gridState before it is updated. The
   * change event fires only when the set of ids differs, not when only the order changed.
   */
  private suspend fun executeUpdateActiveParticipants(
    peerIds: List<String>,
    force: Boolean
  ) {
    val currentActivePeersId = activeParticipants.toSafeList().map { it.id }.toSet()
    val newActivePeersId = peerIds.toSet()
    
    activeParticipants.clear()
    peerIds.forEach { peerId ->
      joinedParticipants.find { it.id == peerId }?.let {
        activeParticipants.add(it)
      }
    }

    updatePageCount()

    if (force) gridState.clear()
    gridState.updateActiveParticipants(newActivePeersId)

    if (currentActivePeersId != newActivePeersId) {
      emitEvent { it.onActiveParticipantsChanged(activeParticipants.distinctBy { it.id }) }
    }

    val transitions = gridState.calculateTransitions(newActivePeersId)
    if (transitions.toActivate.isNotEmpty() || transitions.toDeactivate.isNotEmpty()) {
      executeGridTransition(transitions)
    }
  }

  /**
   * Marks every id as pending before running the block, which lets onPeerJoined finish activation
   * for peers that have not joined yet. supervisorScope keeps a failing child from cancelling its
   * siblings. Other errors are logged and not rethrown, so callers never see a failure;
   * cancellation is logged and rethrown, so a cancelled debounced job stops here.
   */
  private suspend fun executeGridTransition(transitions: GridTransition) {
    val toActivate = transitions.toActivate
    val toDeactivate = transitions.toDeactivate
    RtkLogger.debug("ParticipantController::executeGridTransition=${toActivate}::deactivate=${toDeactivate}")

    transitions.toActivate.forEach { gridState.addPendingActivation(it) }
    transitions.toDeactivate.forEach { gridState.addPendingDeactivation(it) }

    try {
      supervisorScope {
        executeGridTransitionBlock(transitions, this@ParticipantController)
      }
    } catch (e: CancellationException) {
      RtkLogger.debug("ParticipantController::executeGridTransition::cancelled")
      throw e
    } catch (e: Exception) {
      RtkLogger.error("ParticipantController::executeGridTransition::failed", e)
    }
  }


  /**
   * Requires roomNodeController to be a MediaRoomController, since the cast throws
   * ClassCastException otherwise. The map is converted to JSON before sending.
   */
  override suspend fun broadcastMessage(
    type: String,
    data: Map<String, Any>
  ) {
    RtkLogger.debug("ParticipantController::broadcastMessage::")
    val dataJson = JsonUtils.toJsonObject(data)
    (roomNodeController as MediaRoomController).broadcastMessage(type, dataJson)
  }

  /**
   * Same cast requirement as broadcastMessage; the message is addressed to the listed meeting ids.
   */
  override suspend fun broadcastMessageToMeetings(
    type: String,
    meetingIds: List<String>,
    data: Map<String, Any>,
  ) {
    RtkLogger.debug("ParticipantController::broadcastMessageToMeetings::")
    val dataJson = JsonUtils.toJsonObject(data)
    (roomNodeController as MediaRoomController).broadcastMessageToMeetings(type, meetingIds, dataJson)
  }

  /**
   * Builds the page-0 participant list; in webinars only on-stage participants are considered.
   */
  private fun buildBackfilledParticipantList(): List<String> {
    val consideredParticipants = when (meetingType) {
      RtkMeetingType.WEBINAR -> joinedParticipants.filter { it.stageStatus == StageStatus.ON_STAGE }
      else -> joinedParticipants
    }
    val joinedParticipantsIds = consideredParticipants.map { it.id }.toSet()
    // As a side effect, a pin on a peer that is not eligible, such as an off-stage peer in a
    // webinar, is dropped here.
    if (pinnedParticipantId != null && !joinedParticipantsIds.contains(pinnedParticipantId)) {
      pinnedParticipantId = null
    }
    val selectedPeerIds = selectedPeers.peers
    return buildPage0PeerList(
      selfParticipantId = selfParticipant.id,
      selectedPeerIds = selectedPeerIds,
      selectableParticipantIds = joinedParticipantsIds,
      maxParticipantsPerPage = if (selfParticipant.stageStatus == StageStatus.ON_STAGE) {
        // One slot is kept for self when self is on stage, so 9 per page leaves 8 for remote
        // peers.
        participantInfo.presetInfo.gridInfo.maxParticipantsPerPage - 1
      } else {
        participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
      },
    )

  }

  /**
   * Only page 0 is rebuilt from the selection. On other pages this call does nothing, and setPage
   * decides membership. The update goes through the debounce in updateActiveParticipants.
   */
  override suspend fun refreshGridParticipants(force: Boolean) {
    if (currentPageNumber != 0) {
      return;
    }

    val peerIds = buildBackfilledParticipantList()
    updateActiveParticipants(
      peerIds,
      force = force
    )
  }

  override fun onSelectedPeersDiff(entries: List<PeerWithPriority>) {
    // Only apply to page 0
    if (currentPageNumber != 0) return

    updateActiveParticipantsWithPriorities(
      peersWithPriority = entries,
      refresh = true,
    )
  }

  /**
   * Page 0 uses the backfilled selection. Later pages take the joined compulsory peers, then the
   * pinned id again if it is compulsory, then a slice of joinedParticipants, with the slots shrunk
   * by both counts. Example: 6 per page and one compulsory peer that is also pinned leaves 4, so
   * page 2 takes joined indices 4 to 7, cut at the list size. A page past the end yields only the
   * compulsory and pinned ids. Negative pages throw IllegalArgumentException.
   */
  override suspend fun setPage(newPageNumber: Int) {
    RtkLogger.debug("ParticipantController::setPage::$newPageNumber::current::${this.currentPageNumber}")

    if (newPageNumber < 0) throw IllegalArgumentException("page number can't be less than 0")

    if (newPageNumber == 0) {
      processNewPage(
        newActiveParticipants = buildBackfilledParticipantList(),
        pageNumber = newPageNumber,
        previousPageNumber = currentPageNumber
      )
      return
    }

    val newActiveCompulsoryIds = selectedPeers.compulsoryPeers.filter { pid -> joinedParticipants.any { it.id == pid } }
    val newActivePinnedIds = newActiveCompulsoryIds.filter { it == pinnedParticipantId }
    val totalPeers = joinedParticipants.map { it.id }

    val maxParticipantsPerPage =
      participantInfo.presetInfo.gridInfo.maxParticipantsPerPage - newActiveCompulsoryIds.size - newActivePinnedIds.size

    val startSlice = (newPageNumber - 1) * maxParticipantsPerPage
    var endSlice = newPageNumber * maxParticipantsPerPage
    if (endSlice > totalPeers.size) {
      endSlice = totalPeers.size
    }

    val newActiveParticipants =
      newActiveCompulsoryIds + newActivePinnedIds + totalPeers.slice(startSlice until endSlice)

    processNewPage(
      newActiveParticipants = newActiveParticipants,
      pageNumber = newPageNumber,
      previousPageNumber = currentPageNumber
    )
  }

  /**
   * Installs a page's participants and works out which peers to activate. Staying on the same page
   * diffs against gridState. Switching pages clears gridState, activates every new id except self
   * and deactivates old ids that are gone. The transition runs in its own coroutine, and
   * updatePageCount(pageNumber) is what moves currentPageNumber.
   */
  private fun processNewPage(
    newActiveParticipants: List<String>,
    pageNumber: Int,
    previousPageNumber: Int
  ) {
    val newActiveParticipantsArr =
      getParticipantsArrayFrom(newActiveParticipants)

    val currentActivePeersId = activeParticipants.toSafeList().map { it.id }.toSet()
    val newActivePeersId = newActiveParticipants.toSet()
    if (pageNumber > 0) {
      // removing self if we're not on the first page where self is always present
      activeParticipants.removeAll {it.id == selfParticipant.id }
    }
    // Ids missing from joinedParticipants were already dropped by getParticipantsArrayFrom.
    // newActivePeersId still contains them, so gridState and the transitions can name peers that
    // are not in activeParticipants.
    activeParticipants.clear()
    activeParticipants.addAll(newActiveParticipantsArr)

    gridState.updateActiveParticipants(newActivePeersId)

    val transitions =
      if (previousPageNumber == pageNumber) {
        gridState.calculateTransitions(newActivePeersId)
      } else {
        gridState.clear()
        // for page changes, deactivate everything not in new list
        val newActive = newActivePeersId.filter { it != selfParticipant.id }.toSet()
        val newInactive =
          currentActivePeersId.filter { it != selfParticipant.id && !newActivePeersId.contains(it) }
            .toSet()
        GridTransition(toActivate = newActive, toDeactivate = newInactive)
      }

    if (transitions.toActivate.isNotEmpty() || transitions.toDeactivate.isNotEmpty()) {
      scope.launch { executeGridTransition(transitions) }
    }

    updatePageCount(pageNumber)

    if (currentActivePeersId != newActivePeersId) {
      // only notify when the set of active participants changed
      emitEvent { it.onActiveParticipantsChanged(activeParticipants.distinctBy { it.id }) }
    }
  }

  /**
   * Maps ids to joined participants in the same order, silently skipping ids that are not joined.
   * Duplicate ids produce duplicate entries.
   */
  private fun getParticipantsArrayFrom(newActiveParticipants: List<String>): List<RtkRemoteParticipant> {
    return buildList {
      newActiveParticipants.forEach { participantId ->
        val participant = joinedParticipants.find { it.id == participantId } ?: return@forEach
        add(participant)
      }
    }
  }

  /**
   * Notifies three audiences: meeting listeners, the participant's own listeners (asynchronously,
   * on the main scope), and flutterNotifier, which gets the whole current list of screen-sharing
   * participants.
   */
  override fun onPeerScreenShareStarted(participant: RtkRemoteParticipant) {
    participant._screenShareEnabled = true
    emitEvent { it.onScreenShareUpdate(participant, true) }
    dispatchParticipantUpdate(participant.id) {
      it.onScreenShareUpdate(
        participant,
        true
      )
    }
    flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
  }

  /**
   * Looks the participant up again and ignores unknown ids. Listeners are told the share ended
   * before the screen share view is destroyed.
   */
  override fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant) {
    val screenSharingParticipant = joinedParticipants.find { it.id == participant.id }
    if (screenSharingParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerScreenSharedEnded::screenSharingParticipant with peerId ${participant.id} not found")
      return
    }

    screenSharingParticipant._screenShareEnabled = false
    emitEvent { it.onScreenShareUpdate(participant, false) }
    dispatchParticipantUpdate(screenSharingParticipant.id) {
      it.onScreenShareUpdate(
        screenSharingParticipant,
        false
      )
    }
    flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
    videoUtils?.destroyScreenShare(participant = screenSharingParticipant)
  }

  /**
   * Add a listener to be called for a specific participant update events.
   * @param [rtkMeetingParticipant] Participant to listen for updates on.
   * @param [rtkParticipantUpdateListener] the listener to be added
   */
  override fun addParticipantUpdateListener(
    rtkMeetingParticipant: RtkMeetingParticipant,
    rtkParticipantUpdateListener: RtkParticipantUpdateListener
  ) {
    // Listeners are keyed by the id string, which is why handleSelfPeerIdChange has to move them
    // when self's id changes.
    participantUpdateMulticaster.addListener(
      rtkMeetingParticipant.id,
      rtkParticipantUpdateListener
    )
  }

  /**
   * Remove the listener for a participant update event.
   * @param [rtkMeetingParticipant] Participant to remove listener for
   * @param [rtkParticipantUpdateListener] the listener to be removed
   */
  override fun removeParticipantUpdateListener(
    rtkMeetingParticipant: RtkMeetingParticipant,
    rtkParticipantUpdateListener: RtkParticipantUpdateListener
  ) {
    participantUpdateMulticaster.removeListener(
      rtkMeetingParticipant.id,
      rtkParticipantUpdateListener
    )
  }

  /**
   * Remove all participant update listeners for a participant
   * @param [rtkMeetingParticipant] Participant to remove all listeners for
   */
  override fun removeParticipantUpdateListeners(rtkMeetingParticipant: RtkMeetingParticipant) {
    participantUpdateMulticaster.clearListeners(rtkMeetingParticipant.id)
  }

  override suspend fun handleSocketServiceRoomJoined() {
    // connecting to websockets (on call start) or joining a room, we:
    // - load the current waitlist (if needed)
    // - load the current room participants

    withContext(scope.coroutineContext) {

      // Livestreams skip both the waitlist prefetch and the loading of room peers.
      when (meetingType) {
        RtkMeetingType.LIVESTREAM -> {
          // livestreams don't need to retrieve all participants
          return@withContext
        }

        else -> {
          waitlistController.prefetchWaitlistIfHost()
        }
      }

      loadRoomPeersAsParticipants()
    }
  }

  /**
   * Blocks the calling thread until the update finishes in scope's context. Returns null when the
   * peer is unknown or already has that status. Otherwise it sets the status, notifies that
   * participant's listeners and the meeting onUpdate listeners (without the roomJoined gate), and
   * returns the previous status together with the participant.
   */
  @Throws(InterruptedException::class)
  override fun updatePeerStageStatus(
    peerId: String,
    updatedStageStatus: StageStatus
  ): IParticipantController.UpdatePeerStageStatusResult? {
    // Run synchronously on the participant controller scope so it is synchronized
    // with other operations
    return runBlocking(scope.coroutineContext) {
      val participant =
        joinedParticipants.find { participant -> participant.id == peerId }
          ?: return@runBlocking null

      if (participant.stageStatus == updatedStageStatus) {
        return@runBlocking null
      }

      val participantPreviousStageStatus = participant.stageStatus

      participant._stageStatus = updatedStageStatus

      dispatchParticipantUpdate(peerId) { it.onUpdate(participant) }

      // notify listeners that the participants changed
      triggerOnUpdate()

      return@runBlocking IParticipantController.UpdatePeerStageStatusResult(
        originalStageStatus = participantPreviousStageStatus,
        updatedParticipant = participant
      )
    }
  }


  /**
   * Copy happens before clear, so listeners registered for oldPeerId end up only under newPeerId.
   */
  override fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String) {
    participantUpdateMulticaster.copyListeners(oldPeerId, newPeerId)
    participantUpdateMulticaster.clearListeners(oldPeerId)
  }

  override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
    handleSelfPeerIdChange(oldPeerId, newPeerId)
  }

  /**
   * The room's peers are loaded by then, so a pin the join reply reported reaches the listeners.
   */
  override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
    pinnedPeerId?.let { onPinPeer(it) }
  }

  /**
   * Per-participant listeners only; meeting-wide listeners are not told about audio changes here.
   */
  fun onAudioUpdate(participant: RtkMeetingParticipant) {
    dispatchParticipantUpdate(participant.id) {
      it.onAudioUpdate(
        participant,
        participant.audioEnabled
      )
    }
  }

  fun onVideoUpdate(participant: RtkMeetingParticipant) {
    dispatchParticipantUpdate(participant.id) {
      it.onVideoUpdate(
        participant,
        participant.videoEnabled
      )
    }
  }

  /**
   * Every meeting-wide event is suppressed until self has joined the room. Each delivered event is
   * followed by onUpdate with a new RtkParticipants snapshot, so listeners get two callbacks per
   * event. Reads selfParticipant directly, so it throws if called before self is assigned.
   */
  override fun emitEvent(event: (RtkParticipantsEventListener) -> Unit) {
    if (!selfParticipant.roomJoined) {
      // Events should only be triggered after the self participant
      // has joined the meeting
      return
    }
    super.emitEvent(event)
    super.emitEvent {
      it.onUpdate(
        RtkParticipants(
          this,
          hostController,
          waitlistController,
        )
      )
    }
  }

  /**
   * Sends only onUpdate and, unlike emitEvent, does not wait for roomJoined.
   */
  fun triggerOnUpdate() {
    super.emitEvent {
      it.onUpdate(
        RtkParticipants(
          this,
          hostController,
          waitlistController,
        )
      )
    }
  }

  fun enableCache() {
    RtkLogger.debug("ParticipantController::enableCache::")
    videoUtils?.enableCache()
  }

  fun disableCache() {
    RtkLogger.debug("ParticipantController::disableCache::")
    videoUtils?.disableCache()
  }

  /**
   * Returns at once; the callback runs later on the main dispatcher, so it may run after
   * meeting-wide events sent in the same call.
   */
  fun dispatchParticipantUpdate(
    participantId: String,
    updateCallback: (RtkParticipantUpdateListener) -> Unit
  ) {
    mainScope.launch {
      participantUpdateMulticaster.multicastEvent(participantId, updateCallback)
    }
  }

  /**
   * Join events are ignored until self's socket has joined, when shouldSkipRoomPeer rejects the
   * peer, or when the peer has no stage status. No hidden ids are passed here, since onPeerJoined
   * checks hiddenParticipants itself. Leave events for self's own id are dropped.
   */
  private fun handleRoomSocketServiceEvent(event: RoomStateSocketEvent) {
    when (event) {
      is RoomStateSocketEvent.JoinRoom -> {
        if (
          !event.peerInfo.shouldSkipRoomPeer(
            selfPeerId = selfParticipant.id,
            hiddenPeerIds = emptySet(),
          ) && event.peerInfo.stageStatus != null && selfParticipant.socketJoined
        ) {
          onPeerJoined(event.peerInfo.toWebSocketMeetingPeerUser())
        }
      }

      is RoomStateSocketEvent.LeaveRoom -> {
        if (selfParticipant.id != event.peerId) {
          onPeerLeft(event.peerId)
        }
      }
    }
  }

  /**
   * Bulk load on room join: every room peer is converted and filed as joined or hidden, without
   * join events. hiddenPeerIds starts with all ids already known, joined and hidden alike, and
   * grows as peers are added. So a peer listed twice reaches shouldSkipRoomPeer the second time
   * with its id already in the set. The page count is refreshed only if a visible peer was added.
   */
  private suspend fun loadRoomPeersAsParticipants() {
    val list = roomSocketHandler.getRoomPeersInfo()
    val hiddenPeerIds = hashSetOf<String>().apply {
      addAll(joinedParticipants.map { it.id })
      addAll(hiddenParticipants.map { it.id })
    }

    var hasAddedPeers = false

    list.forEach { peerInfo ->
      if (
        peerInfo.shouldSkipRoomPeer(
          selfPeerId = selfParticipant.id,
          hiddenPeerIds = hiddenPeerIds,
        )
      ) {
        return@forEach
      }
      val peerAsParticipant =
        WebSocketMeetingPeerUser.toRtkRemoteParticipant(
          meetingPeer = peerInfo.toWebSocketMeetingPeerUser(),
          selfParticipant = selfParticipant,
          participantController = this,
          hostController = hostController,
        )
          ?: return@forEach

      if (
        peerAsParticipant.flags.hiddenParticipant ||
        peerAsParticipant.flags.recorder
      ) {
        hiddenParticipants.add(peerAsParticipant)
        hiddenPeerIds.add(peerAsParticipant.id)
      } else {
        joinedParticipants.add(peerAsParticipant)
        hiddenPeerIds.add(peerAsParticipant.id)
        hasAddedPeers = true
      }
    }
    if (hasAddedPeers) {
      updatePageCount()
    }
  }

  /**
   * Waitlisted peers are left out. Every other peer goes through onPeerJoined, which emits join
   * events and handles repeats.
   */
  fun handleSocketPeers(peers: List<Peer>) {
    peers
      .filterNot { it.waitlisted }
      .forEach { peer ->
        onPeerJoined(peer.toWebSocketMeetingPeerUser())
      }
  }

  companion object {

    /**
     * States other than the three stage-related ones map to OFF_STAGE.
     */
    private fun StageStatus.toWebSocketStageStatus(): WebSocketStageStatus {
      return when (this) {
        StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
        StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
        else -> WebSocketStageStatus.OFF_STAGE
      }
    }

    /**
     * Builds the socket peer model from a protocol Peer. A missing stage_type means off stage, and
     * preset_name becomes the device type in the metadata. Only the RECORDER type sets the
     * recorder flag, so a livestreamer does not get it. Screen share and pause start out false,
     * and joined is true.
     */
    private fun Peer.toWebSocketMeetingPeerUser(): WebSocketMeetingPeerUser {
      val stageStatus = stage_type?.toWebSocketStageStatus()
        ?: WebSocketStageStatus.OFF_STAGE
      val metadata = MeetingPeerMetadata(
        deviceType = flags?.preset_name,
      )
      val recorderType = when (flags?.recorder_type) {
        "RECORDER" -> WebSocketRecorderType.RECORDER
        "LIVESTREAMER" -> WebSocketRecorderType.LIVESTREAMER
        else -> WebSocketRecorderType.NONE
      }
      val isRecorder = recorderType == WebSocketRecorderType.RECORDER
      val peerFlags = MeetingPeerFlags(
        hiddenParticipant = flags?.hidden_participant ?: false,
        recorder = isRecorder,
      )
      return WebSocketMeetingPeerUser(
        id = peer_id,
        userId = user_id,
        name = display_name,
        picture = display_picture_url,
        isPaused = false,
        flags = peerFlags,
        customParticipantId = custom_participant_id,
        joined = true,
        hiddenParticipant = flags?.hidden_participant ?: false,
        metadata = metadata,
        stageStatus = stageStatus,
        screenShareEnabled = false,
        recorderType = recorderType,
      )
    }

    /**
     * Approved maps to ACCEPTED_TO_JOIN_STAGE, and any other stage type falls back to OFF_STAGE.
     */
    private fun StageType.toWebSocketStageStatus(): WebSocketStageStatus {
      return when (this) {
        StageType.STAGE_TYPE_ON_STAGE -> WebSocketStageStatus.ON_STAGE
        StageType.STAGE_TYPE_APPROVED_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
        StageType.STAGE_TYPE_REQUESTED_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
        else -> WebSocketStageStatus.OFF_STAGE
      }
    }
  }
}
