/*
 * Maps the SDK's PermissionType values to Android manifest permission strings, both to check
 * grants against the activity and to request them. Requests go through
 * RtkPermissionTrampolineActivity, and its grant results are turned into one of two callbacks.
 * Because the mapping depends on the API level, one PermissionType can name different Android
 * permissions on different devices.
 */
package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType

class RtkAndroidPlatformPermissions(private val activity: Activity) : IRtkPlatformPermissionUtils {
    /**
     * Every listed permission must be granted, and an empty list gives true.
     */
    override fun arePermissionsGranted(permissions: List<Permission>): Boolean {
        return permissions.all {
            isPermissionGrantedInternal(activity, it.type)
        }
    }

    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean {
        val androidPermissions = permissions.map { getPlatformPermission(it.type) }.toTypedArray()
        // An empty result array counts as denied, and a single non-granted entry denies the whole
        // set. The Boolean returned is whatever launch reports.
        return RtkPermissionTrampolineActivity.launch(activity, androidPermissions) { _, result ->
            if (result.isNotEmpty() && result.all { it == PackageManager.PERMISSION_GRANTED }) {
                onPermissionsGranted()
            } else {
                onPermissionsDenied()
            }
        }
    }

    override fun isPermissionGranted(permission: PermissionType): Boolean {
        return isPermissionGrantedInternal(activity, permission)
    }

    /**
     * Uses the same API 31 threshold at which getPlatformPermission switches to BLUETOOTH_CONNECT.
     */
    override fun shouldRequestBluetoothPermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    /**
     * STORAGE maps to MANAGE_EXTERNAL_STORAGE from API 30, and BLUETOOTH maps to BLUETOOTH_CONNECT
     * from API 31. Older devices get the earlier permission names.
     */
    private fun getPlatformPermission(permission: PermissionType): String {
        return when (permission) {
            PermissionType.CAMERA -> Manifest.permission.CAMERA
            PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
            PermissionType.STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            } else {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }

            PermissionType.BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_CONNECT
            } else {
                Manifest.permission.BLUETOOTH
            }
        }
    }

    private fun isPermissionGrantedInternal(context: Context, permission: PermissionType): Boolean {
        return ContextCompat.checkSelfPermission(
            context, getPlatformPermission(permission)
        ) == PackageManager.PERMISSION_GRANTED
    }
}
