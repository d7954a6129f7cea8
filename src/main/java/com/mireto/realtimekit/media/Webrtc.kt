/*
 * Configures the process-wide WebRTC peer connection factory once. The setup uses an audio device
 * module, an error-level logger, and an optional EGL base and video processor. init is
 * synchronized and guarded by isInit, so only the first call's arguments take effect and later
 * calls can only warn.
 */
package com.mireto.realtimekit.media

import android.media.MediaRecorder
import android.os.Build
import com.mireto.realtimekit.media.sfu.audio.activity.AudioRecordSamplesDispatcher
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.VideoProcessorFactory
import com.shepeliev.webrtckmp.WebRtc
import realtimekit.org.webrtc.ApplicationContextProvider
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.Logging
import realtimekit.org.webrtc.VideoProcessor
import realtimekit.org.webrtc.audio.JavaAudioDeviceModule

object Webrtc {
    private var isInit = false
    private var configuredEglBase: EglBase? = null
    private var configuredProcessor: VideoProcessor? = null
    /**
     * Created on first use inside init, which holds the object's lock. Hardware echo cancellation
     * and noise suppression are on from API 29 upward, and recorded samples go to
     * AudioRecordSamplesDispatcher.
     */
    private  val audioModule by lazy(LazyThreadSafetyMode.NONE) {
        val enableHardwareAecAndNs = Build.VERSION.SDK_INT >= 29
        JavaAudioDeviceModule
            .builder(ApplicationContextProvider.getApplicationContext())
            .setUseHardwareAcousticEchoCanceler(enableHardwareAecAndNs)
            .setUseHardwareNoiseSuppressor(enableHardwareAecAndNs)
            .setSamplesReadyCallback(AudioRecordSamplesDispatcher)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .createAudioDeviceModule()
    }

    @Synchronized
    fun init(eglBase: EglBase? = null, processor: VideoProcessor? = null) {
        if (isInit) {
            // The comparison uses equals, so repeating the same arguments returns silently.
            if (configuredEglBase != eglBase || configuredProcessor != processor) {
                RtkLogger.warn(
                    "Webrtc.init ignored a different EGL base or video processor after process initialization",
                )
            }
            return
        }

        configuredEglBase = eglBase
        configuredProcessor = processor
        val options = WebRtc.createInitializationOptionsBuilder()
            .setInjectableLogger(WebRtcLogger, Logging.Severity.LS_ERROR)

        val pcBuilder =
            WebRtc.createPeerConnectionFactoryBuilder(eglBase, options)
                .setAudioDeviceModule(audioModule)
        // The factory returns the same processor instance on every call.
        val processorFactory = processor?.let {
            object : VideoProcessorFactory {
                override fun createVideoProcessor(): VideoProcessor = it
            }
        }
        WebRtc.configure(
            processorFactory,
            null,
            pcBuilder
        )

        // Set only after configure returns, so if anything above throws, the next init call tries
        // again.
        isInit = true
    }
}
