/*
 * Checks PermissionController on Robolectric's Android in two ways. A real request goes from the
 * app's activity through RtkPermissionTrampolineActivity, and a stubbed permission backend shows
 * how a refused request is counted. The last test checks RtkAndroidPlatform's device strings, URL
 * encoding, main-thread execution and application context.
 */
package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device permissions through the SDK's request screen, and the Android platform utilities. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * A set-up activity is created for each test instance, and every platform object below is
     * built on it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun askingForTheCameraGoesThroughTheRequestScreenAndIsRemembered() = runBlocking {
        // The microphone and Bluetooth are granted up front, so the camera is the only permission
        // left to ask for.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val provider = RtkPlatformUtilsProvider(RtkAndroidPlatform(activity), RtkAndroidPlatformPermissions(activity))
        val permissions = PermissionController(provider)
        assertTrue(permissions.isPermissionGranted(PermissionType.MICROPHONE))
        assertTrue(permissions.isPermissionUndetermined(PermissionType.CAMERA))

        // UNDISPATCHED runs askPermissions up to its first suspension immediately, so the request
        // activity has already been started when the next line looks for it.
        val answer = async(start = CoroutineStart.UNDISPATCHED) { permissions.askPermissions(false, true) }
        // Takes the intent the controller started. Robolectric does not launch it, so the next
        // line builds the screen from it by hand.
        val request = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(RtkPermissionTrampolineActivity::class.java, request).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Feeding a camera denial back to the screen resolves the pending ask.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // A denial makes askPermissions return false, makes the screen finish, and leaves the
        // camera no longer undetermined.
        assertFalse(answer.await())
        assertTrue(screen.isFinishing)
        assertFalse(permissions.isPermissionUndetermined(PermissionType.CAMERA))
    }

    @Test
    fun aCameraRequestThePlatformRefusesCountsAsDenied() = runBlocking {
        // The combined request and the camera request are refused; only the microphone is asked.
        val permissionUtils = object : IRtkPlatformPermissionUtils {
            // Every check reports not granted, and askPermissions reports that it could not ask.
            // Only the audio request calls back with granted.
            override fun arePermissionsGranted(permissions: List<Permission>) = false
            override fun askPermissions(permissions: List<Permission>, onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit) = false
            override fun isPermissionGranted(permission: PermissionType) = false
            override fun shouldRequestBluetoothPermission() = false
            override fun askAudioPermissions(onGranted: () -> Unit, onDenied: () -> Unit) = true.also { onGranted() }
        }
        val permissions = PermissionController(RtkPlatformUtilsProvider(RtkAndroidPlatform(activity), permissionUtils))
        // Even with audio granted, the refused camera makes the whole ask return false. The
        // timeout fails the test if no answer comes.
        assertFalse(withTimeout(5_000) { permissions.askPermissions(true, true) })
    }

    @Test
    fun platformUtilitiesDescribeTheDevice() {
        val platform = RtkAndroidPlatform(activity)
        assertEquals("android", platform.osName)
        assertEquals("35", platform.osVersion)
        // Uses form-style encoding: the space becomes a plus, & and = become percent escapes, and
        // é becomes its escaped UTF-8 bytes.
        assertEquals("a+b%26c%3D%C3%A9", platform.getUrlEncodedString("a b&c=é"))
        var ran = false
        // ran is checked right after the call, so the block must have run by the time
        // runOnMainThread returns.
        platform.runOnMainThread { ran = true }
        assertTrue(ran)
        assertEquals(activity.application, platform.getAndroidApplicationContext())
    }
}
