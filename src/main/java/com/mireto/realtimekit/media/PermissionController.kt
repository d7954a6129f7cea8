/*
 * Asks the platform for camera, microphone and, when needed, Bluetooth permission, and reports one
 * granted-or-denied outcome. It also remembers which of camera and microphone it has already asked
 * for. Both askPermissions variants wrap askPermissionsImpl in a continuation that resumes on the
 * first outcome. askPermissionsImpl first tries one combined platform request. If the platform
 * declines that request, it asks for audio and camera separately, and resolvePermissions merges
 * the answers once all of them have arrived.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PermissionController internal constructor(private val platformUtilsProvider: IRtkPlatformUtilsProvider) :
    IPermissionController {
    /**
     * Holds camera and microphone types asked for through this controller, whatever the answer
     * was; Bluetooth is never added. It is read and written only under requestedPermissionsLock.
     */
    private  val requestedPermissions = mutableSetOf<PermissionType>()
    private  val requestedPermissionsLock = ReentrantLock()


    /**
     * The platform's answer wins when it is non-null. On null, a permission is undetermined only
     * if it was never asked for here and is not granted now. For example, a microphone that was
     * asked for earlier and denied gives false.
     */
    override fun isPermissionUndetermined(permissionType: PermissionType): Boolean =
        platformUtilsProvider.permissionUtils.isPermissionUndetermined(permissionType) ?: run {
            !requestedPermissionsLock.withLock {
                requestedPermissions.contains(permissionType)
            } && !isPermissionGranted(
                permissionType
            )
        }

    override fun isPermissionGranted(permissionType: PermissionType): Boolean = platformUtilsProvider.permissionUtils
        .isPermissionGranted(permissionType)


    override suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
    ) {
        // Suspends until one outcome callback resumes it; cancelling the caller runs
        // onPermissionDenied instead.
        suspendCancellableCoroutine<Unit> { cont ->
            cont.invokeOnCancellation { onPermissionDenied() }
            askPermissionsImpl(
                audioEnabled,
                videoEnabled,
                {
                    onPermissionGranted()
                    // The isActive check stops a late or repeated answer from resuming the
                    // continuation a second time.
                    if (cont.isActive) cont.resume(Unit)
                },
                {
                    onPermissionDenied()
                    if (cont.isActive) cont.resume(Unit)
                }
            )
        }
    }

    /**
     * Follows the same flow without user callbacks: true on grant, false on denial or when no
     * request could be dispatched.
     */
    override suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { if (cont.isActive) cont.resume(false) }
            askPermissionsImpl(
                audioEnabled, videoEnabled,
                { if (cont.isActive) cont.resume(true) },
                { if (cont.isActive) cont.resume(false) }
            )
        }

    private fun askPermissionsImpl(
        audioEnabled: Boolean, videoEnabled: Boolean,
        onPermissionGranted: () -> Unit, onPermissionDenied: () -> Unit
    ) {
        // Per-permission answers for the separate path, where null means still waiting. The
        // lambdas capture these vars by reference, so each callback sees answers that other
        // callbacks stored earlier.
        var audioPermissionGranted: Boolean? = null
        var videoPermissionGranted: Boolean? = null
        // Only the first callback from the combined request is honoured
        var finished = false

        val permissionsToRequest = mutableListOf<PermissionType>().apply {
            if (videoEnabled) {
                add(PermissionType.CAMERA)
            }
            if (audioEnabled) {
                add(PermissionType.MICROPHONE)
            }
            // Bluetooth is part of the combined request only, and only if the platform wants it
            // and it is not yet granted.
            if (
                platformUtilsProvider.permissionUtils.shouldRequestBluetoothPermission() &&
                !isPermissionGranted(PermissionType.BLUETOOTH)
            ) {
                add(PermissionType.BLUETOOTH)
            }
        }.map { type ->
            Permission(type, false)
        }

        val permissionUtils = platformUtilsProvider.permissionUtils

        when {
            // True means the platform accepted the combined request and will call back. False
            // falls through to the separate audio and camera path.
            permissionUtils.askPermissions(
                permissionsToRequest,
                {
                    // The finished flag lets only the first combined callback report an outcome.
                    if (!finished) {
                        // Both outcomes mark the enabled types as requested, so
                        // isPermissionUndetermined stops calling them undetermined even after a
                        // denial.
                        requestedPermissionsLock.withLock {
                            if (videoEnabled) {
                                requestedPermissions.add(PermissionType.CAMERA)

                            }
                            if (audioEnabled) {
                                requestedPermissions.add(PermissionType.MICROPHONE)
                            }
                        }
                        onPermissionGranted()
                        finished = true
                    }
                },
                {
                    if (!finished) {
                        requestedPermissionsLock.withLock {
                            if (videoEnabled) {
                                requestedPermissions.add(PermissionType.CAMERA)

                            }
                            if (audioEnabled) {
                                requestedPermissions.add(PermissionType.MICROPHONE)
                            }
                        }
                        onPermissionDenied()
                        finished = true
                    }
                }
            ) -> Unit

            else -> {
                // Platform could not handle a combined request; ask for audio and camera separately
                if (!audioEnabled && !videoEnabled) {
                    // With nothing to ask for, both answers stay null and resolvePermissions
                    // reaches its last branch, so the caller gets a denial.
                    resolvePermissions(
                        audioEnabled,
                        videoEnabled,
                        audioPermissionGranted,
                        videoPermissionGranted,
                        onPermissionGranted,
                        onPermissionDenied
                    )
                    return
                }

                // True only if audio is enabled and the platform accepted the audio request.
                val audioDispatched =
                    audioEnabled && permissionUtils.askAudioPermissions({
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                        audioPermissionGranted = true
                        resolvePermissions(
                            audioEnabled,
                            videoEnabled,
                            audioPermissionGranted,
                            videoPermissionGranted,
                            onPermissionGranted,
                            onPermissionDenied
                        )
                    }, {
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.MICROPHONE)
                        }
                        audioPermissionGranted = false
                        resolvePermissions(
                            audioEnabled,
                            videoEnabled,
                            audioPermissionGranted,
                            videoPermissionGranted,
                            onPermissionGranted,
                            onPermissionDenied
                        )
                    })
                // An enabled request that the platform refused counts as denied, so the camera's
                // answer completes the outcome.
                if (audioEnabled && !audioDispatched) audioPermissionGranted = false

                // Despite its name, this is true when either the camera or the audio request was
                // dispatched.
                val videoDispatched = if (videoEnabled) {
                    permissionUtils.askCameraPermissions({
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        videoPermissionGranted = true
                        resolvePermissions(
                            audioEnabled,
                            videoEnabled,
                            audioPermissionGranted,
                            videoPermissionGranted,
                            onPermissionGranted,
                            onPermissionDenied
                        )
                    }, {
                        requestedPermissionsLock.withLock {
                            requestedPermissions.add(PermissionType.CAMERA)
                        }
                        videoPermissionGranted = false
                        resolvePermissions(
                            audioEnabled,
                            videoEnabled,
                            audioPermissionGranted,
                            videoPermissionGranted,
                            onPermissionGranted,
                            onPermissionDenied
                        )
                    }).also { cameraDispatched ->
                        // A refused camera request counts as denied. The audio answer may already
                        // have come, so the outcome is resolved here too; it waits otherwise.
                        if (!cameraDispatched) {
                            videoPermissionGranted = false
                            if (audioDispatched) resolvePermissions(
                                audioEnabled,
                                videoEnabled,
                                audioPermissionGranted,
                                videoPermissionGranted,
                                onPermissionGranted,
                                onPermissionDenied
                            )
                        }
                    } || audioDispatched
                } else {
                    audioDispatched
                }

                // If no request was accepted, no callback will come, so the denial is reported
                // here rather than leaving the caller waiting.
                if (!videoDispatched) {
                    onPermissionDenied()
                }
            }
        }
    }

    /**
     * Fires one callback once every enabled permission has answered. A missing answer makes it
     * return silently, so the later callback completes the outcome.
     */
    private fun resolvePermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        audioPermissionGranted: Boolean?,
        videoPermissionGranted: Boolean?,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        when {
            audioEnabled && videoEnabled -> {
                // Example: with both enabled, audio answers true first while video is still null,
                // so nothing happens. When video later answers false, this call reports a denial.
                if (audioPermissionGranted == null || videoPermissionGranted == null) {
                    return
                }
                if (audioPermissionGranted && videoPermissionGranted) {
                    onPermissionGranted()
                } else {
                    onPermissionDenied()
                }
            }

            audioEnabled -> {
                when (audioPermissionGranted) {
                    null -> return
                    true -> onPermissionGranted()
                    else -> onPermissionDenied()
                }
            }

            videoEnabled -> {
                when (videoPermissionGranted) {
                    null -> return
                    true -> onPermissionGranted()
                    else -> onPermissionDenied()
                }
            }

            else -> onPermissionDenied()
        }
    }

    fun init() {
    }

}
