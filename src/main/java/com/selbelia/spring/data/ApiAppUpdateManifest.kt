/*
 * Serializable app update manifest: the release's version, APK URL and its SHA-256 digest.
 */
package com.selbelia.spring.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAppUpdateManifest(
    @SerialName("version_code") val versionCode: Long,
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_url") val apkUrl: String,
    val sha256: String,
) {
    val effectiveDownloadUrl: String
        get() = apkUrl
}
