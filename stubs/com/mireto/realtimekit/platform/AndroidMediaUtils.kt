// Stands in for the SDK's device media layer (audio routing, cameras, video views, plugin web views) on top of the webrtc stand-ins.
package com.mireto.realtimekit.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.AudioDeviceType
import com.mireto.realtimekit.media.CameraType
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPluginFile
import com.mireto.realtimekit.self.SelfController
import com.shepeliev.webrtckmp.VideoTrack
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import realtimekit.org.webrtc.ApplicationContextProvider

/**
 * Three in-memory imitations of the device layer. AndroidMediaUtils keeps capture flags and a
 * selection among two fixed audio and two fixed video devices, and a device not in those lists is
 * ignored. AndroidVideoUtils hands out VideoViews keyed by participant id, reused while caching is
 * on and made new on each call after disableCache empties the maps. AndroidWebView keeps the
 * plugin and listener, and it passes events and uploads to the page as window.postMessage calls,
 * with the file content Base64-encoded.
 */
class AndroidMediaUtils(private val activity: Activity) : IRtkMediaUtils {
    private val audioDevices = listOf(AudioDevice("speaker", AudioDeviceType.SPEAKER), AudioDevice("earpiece", AudioDeviceType.EARPIECE))
    private val videoDevices = listOf(
        VideoDevice("0", VideoDeviceType.FRONT, CameraType.FRONT),
        VideoDevice("1", VideoDeviceType.REAR, CameraType.BACK),
    )
    private var selectedAudio: AudioDevice? = audioDevices.first()
    private var selectedVideo: VideoDevice? = videoDevices.first()
    var selfController: SelfController? = null
        private set
    var audioCapturing = false
        private set
    var videoCapturing = false
        private set

    override fun init(selfController: SelfController) {
        ApplicationContextProvider.setApplicationContext(activity)
        this.selfController = selfController
        audioCapturing = selfController.self.audioEnabled
        videoCapturing = selfController.self.videoEnabled
    }

    override fun dispose() {
        audioCapturing = false
        videoCapturing = false
    }

    override fun release() {
        dispose()
        selfController = null
    }

    override fun resumeVideo() {
        videoCapturing = true
    }

    override fun stopAudio() {
        audioCapturing = false
    }

    override fun stopVideo() {
        videoCapturing = false
    }

    override fun setAudioDevice(device: AudioDevice) {
        if (device in audioDevices) selectedAudio = device
    }

    override fun getAudioDevices(): List<AudioDevice> = audioDevices

    override fun getSelectedAudioDevice(): AudioDevice? = selectedAudio

    override fun getVideoDevices(): List<VideoDevice> = videoDevices

    override fun setVideoDevice(device: VideoDevice) {
        if (device in videoDevices) selectedVideo = device
    }

    override fun getSelectedVideoDevice(): VideoDevice? = selectedVideo
}

/** A view that shows one participant's video track. */
class VideoView(context: Context) : View(context) {
    var track: VideoTrack? = null
}

class AndroidVideoUtils(private val activity: Activity) : IRtkVideoUtils {
    private val views = mutableMapOf<String, VideoView>()
    private val screenShareViews = mutableMapOf<String, VideoView>()
    private var cacheEnabled = true
    private var selfPreview: VideoView? = null

    private fun view(cache: MutableMap<String, VideoView>, participant: RtkMeetingParticipant, track: VideoTrack?): VideoView {
        val view = (if (cacheEnabled) cache[participant.id] else null) ?: VideoView(activity)
        view.track = track
        if (cacheEnabled) cache[participant.id] = view
        return view
    }

    override fun getVideoView(participant: RtkMeetingParticipant): VideoView? = view(views, participant, participant._videoTrack)

    override fun getScreenShareView(participant: RtkMeetingParticipant): VideoView? =
        view(screenShareViews, participant, participant._screenShareTrack)

    override fun destroyScreenShare(participant: RtkMeetingParticipant) {
        screenShareViews.remove(participant.id)
    }

    override fun destroyView(participant: RtkMeetingParticipant) {
        views.remove(participant.id)
    }

    override fun enableCache() {
        cacheEnabled = true
    }

    override fun disableCache() {
        cacheEnabled = false
        views.clear()
        screenShareViews.clear()
    }

    override fun getSelfPreview(): VideoView? = selfPreview ?: VideoView(activity).also { selfPreview = it }
}

class AndroidWebView(private val activity: Activity) : IRtkWebView {
    override val webView: WebView by lazy { WebView(activity) }
    private var listener: IRtkWebViewListener? = null
    var plugin: RtkPlugin? = null
        private set

    override fun initializeWebView(plugin: RtkPlugin) {
        this.plugin = plugin
        webView.settings.javaScriptEnabled = true
    }

    override fun setListener(listener: IRtkWebViewListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun loadURL(url: String) {
        webView.loadUrl(url)
    }

    override fun uploadFile(file: RtkPluginFile) {
        submitEvent(
            buildJsonObject {
                put("type", JsonPrimitive("fileUpload"))
                put("name", JsonPrimitive(file.name))
                put("mimeType", JsonPrimitive(file.mimeType))
                put("content", JsonPrimitive(Base64.getEncoder().encodeToString(file.content)))
            },
        )
    }

    override fun submitEvent(event: JsonObject) {
        webView.evaluateJavascript("window.postMessage($event, '*');", null)
    }
}
