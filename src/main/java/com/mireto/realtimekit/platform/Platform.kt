/*
 * The platform layer the SDK runs on: utilities, permissions, media and video helpers, web views
 * for plugins, and the provider that hands them to the controllers.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.IRtkCommonMediaUtils
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.sfu.audio.activity.AudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.VoiceActivityDetector
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPluginFile
import com.mireto.realtimekit.self.SelfController
import com.shepeliev.webrtckmp.MediaStreamTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject

/**
 * Host services the SDK needs from the OS; getActivity returns Any and the provider casts it to an
 * Activity.
 */
interface IRtkPlatformUtils {
    fun getAndroidApplicationContext(): Any
    fun getActivity(): Any
    val voiceActivityDetector: VoiceActivityDetector
    fun getAudioSamplesProvider(track: MediaStreamTrack): AudioSamplesProvider
    fun getUserDisplayableTime(time: Long): String
    fun listenForCrashes()
    val osName: String
    val osVersion: String
    val deviceInfo: String
    fun getUrlEncodedString(stringToEncode: String): String
    fun getPlatformFile(uri: RtkUri): PlatformFile?
    fun getDeviceModel(): String
    fun getDeviceType(): String
    fun getSdkType(): String
    fun getBatteryLevel(): String
    fun runOnMainThread(runnable: () -> Unit)
    val logPrinter: (String) -> Unit
}

/**
 * Permission checks and requests; the defaults below report an unknown state as null and return
 * false for audio and camera requests without calling either callback.
 */
interface IRtkPlatformPermissionUtils {
    fun arePermissionsGranted(permissions: List<Permission>): Boolean
    fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ): Boolean
    fun isPermissionGranted(permission: PermissionType): Boolean
    fun shouldRequestBluetoothPermission(): Boolean
    fun isPermissionUndetermined(permission: PermissionType): Boolean? = null
    fun askAudioPermissions(onGranted: () -> Unit, onDenied: () -> Unit): Boolean = false
    fun askCameraPermissions(onGranted: () -> Unit, onDenied: () -> Unit): Boolean = false
}

/**
 * Device and media lifecycle on the platform; init takes the self controller.
 */
interface IRtkMediaUtils : IRtkCommonMediaUtils {
    fun init(selfController: SelfController)
    fun dispose()
    fun release()
    fun resumeVideo()
    fun setAudioDevice(device: AudioDevice)
    fun getAudioDevices(): List<AudioDevice>
    fun getSelectedAudioDevice(): AudioDevice?
    fun getVideoDevices(): List<VideoDevice>
    fun setVideoDevice(device: VideoDevice)
    fun getSelectedVideoDevice(): VideoDevice?
}

interface IRtkVideoUtils {
    fun getVideoView(participant: RtkMeetingParticipant): VideoView?
    fun getScreenShareView(participant: RtkMeetingParticipant): VideoView?
    fun destroyScreenShare(participant: RtkMeetingParticipant)
    fun destroyView(participant: RtkMeetingParticipant)
    fun enableCache()
    fun disableCache()
    fun getSelfPreview(): VideoView?
}

interface IRtkWebViewListener {
    fun onWebViewMessage(message: JsonObject)
    fun onFileRequest()
}

/**
 * Wraps an Android WebView hosting a plugin; messages from the page reach the listener set through
 * setListener.
 */
interface IRtkWebView {
    val webView: WebView
    fun initializeWebView(plugin: RtkPlugin)
    fun setListener(listener: IRtkWebViewListener)
    fun removeListener()
    fun loadURL(url: String)
    fun uploadFile(file: RtkPluginFile)
    fun submitEvent(event: JsonObject)
}

interface IRtkPlatformUtilsProvider {
    val mediaUtils: IRtkMediaUtils
    val videoUtils: IRtkVideoUtils
    val permissionUtils: IRtkPlatformPermissionUtils
    val platformUtils: IRtkPlatformUtils
    fun createWebView(): IRtkWebView
}

/**
 * Builds the Android helpers from one Activity; the cast throws ClassCastException when
 * getActivity returns anything else.
 */
class RtkPlatformUtilsProvider(
    override val platformUtils: RtkAndroidPlatform,
    override val permissionUtils: IRtkPlatformPermissionUtils,
) : IRtkPlatformUtilsProvider {
    private val activity = platformUtils.getActivity() as Activity
    /**
     * Media and video utils are created once per provider and shared.
     */
    override val mediaUtils: IRtkMediaUtils = AndroidMediaUtils(activity)
    override val videoUtils: IRtkVideoUtils = AndroidVideoUtils(activity)
    /**
     * A new web view on each call, so each plugin gets its own.
     */
    override fun createWebView(): IRtkWebView = AndroidWebView(activity)
}

/**
 * A data class holding a ByteArray: equals and hashCode compare content by array identity, not by
 * bytes.
 */
data class PlatformFile(val name: String, val content: ByteArray, val size: Long, val mimeType: String?)

data class RtkUri(val inner: Uri)

/** Asks Android for runtime permissions on behalf of the SDK and reports the result to the caller. */
class RtkPermissionTrampolineActivity : Activity() {
    /**
     * Started by launch with a permission list and request code; finishes at once, without a
     * callback, when the list extra is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        if (permissions == null) {
            finish()
            return
        }
        // The request code from launch is passed through so the result can find its callback; 0 is
        // used when the extra is absent.
        requestPermissions(permissions, intent.getIntExtra(EXTRA_REQUEST, 0))
    }

    /**
     * The callback is removed as it runs, so it fires at most once per request code, and then the
     * screen closes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        callbacks.remove(requestCode)?.invoke(requestCode, grantResults)
        finish()
    }

    companion object {
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val EXTRA_REQUEST = "request"
        /**
         * Starts at 1 because 0 is the code launch reports for an immediate answer.
         */
        private val nextRequest = AtomicInteger(1)
        /**
         * Static, so callbacks survive between the caller and the separate activity instance that
         * receives the result.
         */
        private val callbacks = ConcurrentHashMap<Int, (Int, IntArray) -> Unit>()

        /** Answers at once when everything is already granted; otherwise opens the request screen. */
        fun launch(activity: Activity, permissions: Array<String>, onResult: (Int, IntArray) -> Unit): Boolean {
            // Checks every permission against the calling activity first.
            val granted = permissions.map { activity.checkSelfPermission(it) }.toIntArray()
            if (granted.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                // An empty request counts as granted and reports one PERMISSION_GRANTED entry so
                // the result array is never empty; the request code is 0.
                onResult(0, if (granted.isEmpty()) intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED) else granted)
                return true
            }
            val request = nextRequest.getAndIncrement()
            // Registered before the activity starts, so the result cannot arrive ahead of its
            // callback.
            callbacks[request] = onResult
            activity.startActivity(
                Intent(activity, RtkPermissionTrampolineActivity::class.java)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .putExtra(EXTRA_REQUEST, request),
            )
            // Returns true in both branches; the answer itself arrives only through onResult.
            return true
        }
    }
}
