/*
 * Supplies the Android implementations of the IRtkPlatformUtils hooks, all backed by the one
 * Activity passed in. Calls that need a context go through that activity: file lookup reaches the
 * content resolver through its Application, battery level comes from its system services, and
 * main-thread work uses runOnUiThread. Device and OS strings come from Build, and logging goes to
 * RtkLogger or logcat.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.ContextCompat
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.media.sfu.audio.activity.AndroidAudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.AndroidVoiceActivityDetector
import com.mireto.realtimekit.media.sfu.audio.activity.AudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.VoiceActivityDetector
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.MediaStreamTrack
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RtkAndroidPlatform(private val activity: Activity) : IRtkPlatformUtils {

    override fun getAndroidApplicationContext(): Any {
        return activity.application
    }

    override fun getActivity(): Any {
        return activity
    }

    /**
     * This is a getter, not a stored value, so each read builds a new
     * AndroidVoiceActivityDetector.
     */
    override val voiceActivityDetector: VoiceActivityDetector
        get() = AndroidVoiceActivityDetector()

    override fun getAudioSamplesProvider(track: MediaStreamTrack): AudioSamplesProvider {
        return AndroidAudioSamplesProvider()
    }

    /**
     * Formats in the device's default time zone as 24-hour hours and minutes, and Locale.US keeps
     * the digits ASCII, so a time at 2:05 pm local gives "14:05".
     */
    override fun getUserDisplayableTime(time: Long): String {
        return SimpleDateFormat("HH:mm", Locale.US).format(Date(time))
    }

    override fun listenForCrashes() {
        // The current handler is captured first so the new one can chain to it, and the existing
        // crash behaviour still runs after logging.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Log the crash, then hand it on to the handler that was installed before
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            RtkLogger.error("unhandled_exception", exception)
            // Stack traces go to stderr only in debuggable builds.
            if (BuildKonfig.debuggable) {
                exception.printStackTrace()
            }
            previous?.uncaughtException(thread, exception)
        }
    }

    override val osName: String = "android"

    override val osVersion: String = Build.VERSION.SDK_INT.toString()

    override val deviceInfo: String
        get() = "${Build.MODEL} | ${Build.MANUFACTURER} | ${Build.VERSION.SDK_INT}"

    /**
     * URLEncoder applies form encoding, so "a b&c" becomes "a+b%26c".
     */
    @Throws(UnsupportedEncodingException::class)
    override fun getUrlEncodedString(stringToEncode: String): String {
        return URLEncoder.encode(stringToEncode, "UTF-8")
    }

    /**
     * Queries the provider for display name and size, then reads the whole file into memory. A
     * missing Application, an empty cursor or any exception, which is logged with the URI, all
     * give null.
     */
    override fun getPlatformFile(uri: RtkUri): PlatformFile? {
        val innerUri = uri.inner
        val context = getAndroidApplicationContext() as? Application ?: return null
        val appContext = context.applicationContext ?: return null
        val contentResolver = appContext.contentResolver

        return try {
            contentResolver.query(innerUri, null, null, null, null)
                ?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // Only the first row is read, so a provider that returns no rows yields null.
                    if (cursor.moveToFirst()) {
                        val fileName = cursor.getString(nameIndex)
                        val fileSize = cursor.getLong(sizeIndex)
                        val contentType = contentResolver.getType(innerUri)
                        val fileContent = readFileContent(contentResolver, innerUri)
                        PlatformFile(fileName, fileContent, fileSize, contentType)
                    } else {
                        null
                    }
                }
        } catch (e: FileNotFoundException) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", e)
            null
        } catch (e: IOException) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", e)
            null
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitAndroidPlatform | getPlatformFile | uri=$uri", e)
            null
        }
    }

    /**
     * Loads the entire stream into a byte array. A null stream becomes an IOException, which
     * getPlatformFile catches.
     */
    @Throws(FileNotFoundException::class, IOException::class)
    private fun readFileContent(contentResolver: ContentResolver, uri: Uri): ByteArray {
        return contentResolver.openInputStream(uri)?.use { inputStream ->
            inputStream.readBytes()
        } ?: throw IOException("Could not open input stream to read file")
    }

    override fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} | ${Build.MODEL}"
    }

    override fun getDeviceType(): String {
        return "android"
    }

    override fun getSdkType(): String {
        return "android-core"
    }

    /**
     * Returns the charge percentage as text, such as "87", and throws IllegalArgumentException if
     * the battery service cannot be obtained.
     */
    override fun getBatteryLevel(): String {
        val bm: BatteryManager =
            ContextCompat.getSystemService(
                activity, BatteryManager::class.java
            ) ?: throw IllegalArgumentException("Required value was null.")
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, and otherwise posts it
     * to the UI queue.
     */
    override fun runOnMainThread(runnable: () -> Unit) {
        activity.runOnUiThread {
            runnable()

        }
    }

    /**
     * Every line goes to logcat at debug level under the tag "RTK".
     */
    override val logPrinter: (String) -> Unit =
        { str ->
            Log.d("RTK", str)
        }
}
