/*
 * Helpers that shape how the app talks to its backend. They decide whether a 401 response earns
 * one token refresh and whether a request URL shares the configured API origin closely enough to
 * carry the bearer token. They also pull a readable message out of a JSON error envelope and check
 * an app update manifest before its APK link is used.
 */
package com.selbelia.spring.data

import android.util.Log
import java.io.IOException
import java.net.ProxySelector
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

private val apiErrorJson = Json {
    ignoreUnknownKeys = true
}

fun shouldAttemptUnauthorizedRefresh(
    status: Int,
    path: String,
    alreadyRetried: Boolean,
    hasRefreshToken: Boolean,
): Boolean {
    // Excluding the refresh path means a 401 from the refresh call itself returns false, so a
    // rejected refresh cannot trigger another refresh.
    return status == 401 &&
        !path.endsWith("/v1/auth/refresh") &&
        !alreadyRetried &&
        hasRefreshToken
}

fun apiAuthorizationHeader(
    accessToken: String?,
    apiBaseUrl: String,
    requestUrl: String,
): String? {
    val token = accessToken?.takeIf { it.isNotBlank() } ?: return null
    val request = java.net.URI(requestUrl)
    val configured = java.net.URI(apiBaseUrl)
    if (!request.isAbsolute ||
        !request.scheme.equals(configured.scheme, ignoreCase = true) ||
        !request.host.equals(configured.host, ignoreCase = true) ||
        request.port != configured.port
    ) {
        return null
    }
    return "Bearer $token"
}

private fun OkHttpClient.Builder.bypassProxyForLoopback(): OkHttpClient.Builder {
    // Wrap the default selector, when one exists, so loopback targets can skip the proxy.
    val systemSelector = ProxySelector.getDefault()
    if (systemSelector != null) proxySelector(LoopbackBypassingProxySelector(systemSelector))
    return this
}

private const val APP_UPDATE_MANIFEST_URL = "https://app-backend.example/app-update.json"
private const val APP_UPDATE_HOST = "app-backend.example"
private const val MAX_APP_UPDATE_MANIFEST_BYTES = 16 * 1024L

fun parseApiErrorMessage(body: String): String? {
    return try {
        // Unknown keys are ignored, and a body without an "error" object returns null.
        val error = apiErrorJson.decodeFromString<ApiErrorEnvelope>(body).error ?: return null
        val message = error.message
            ?.takeIf { it.isNotBlank() }
            ?.removePrefix(if (error.code == "conflict") "conflict: " else "")
            ?.takeIf { it.isNotBlank() }
        message
    } catch (exception: SerializationException) {
        Log.w("SpringBackendRepository", "Could not decode API error response", exception)
        null
    }
}

/**
 * Accept the update only when the APK is hosted at the expected HTTPS path on
 * the official update host.
 */
@Throws(IOException::class)
fun validateAppUpdateManifest(manifest: ApiAppUpdateManifest): ApiAppUpdateManifest {
    val url = manifest.apkUrl.toHttpUrlOrNull()
        ?: throw IOException("App update manifest has an invalid APK URL.")
    val valid = manifest.versionCode > 0 &&
        manifest.versionName.isNotBlank() && manifest.versionName.length <= 32 &&
        manifest.sha256.matches(Regex("[a-f0-9]{64}")) &&
        url.scheme == "https" && url.host == APP_UPDATE_HOST && url.port == 443 &&
        url.encodedPath == "/downloads/spring-android.apk" && url.username.isEmpty() && url.password.isEmpty()
    if (!valid) throw IOException("App update manifest contains invalid release metadata.")
    // The copy stores the URL in HttpUrl's canonical string form.
    return manifest.copy(apkUrl = url.toString())
}
