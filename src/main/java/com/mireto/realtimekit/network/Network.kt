/*
 * REST calls to the meeting server: participant info with preset permissions, ICE servers, the
 * active transcript and file uploads.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.PlatformFile
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Contract for the meeting server's REST calls; ApiClient below implements each call as an
 * authenticated request under the versioned base URL.
 */
interface IApiClient {
    suspend fun getICEServers(): List<IceServerData>
    suspend fun getParticipantInfo(): ParticipantInfo
    suspend fun getActiveTranscript(): String?
    suspend fun uploadFile(file: PlatformFile): String
    suspend fun sendCallStatsEvent(event: JsonObject)
    fun evictConnectionPool()
}

/**
 * Holds the Json setup and base-URL rule that ApiClient uses for every request and response.
 */
open class BaseApiService {
    companion object {
        /**
         * ignoreUnknownKeys lets responses carry fields the models lack without failing decoding;
         * with explicitNulls off, a nullable field missing from the JSON decodes as null, and
         * nulls are left out when encoding.
         */
        val json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

        /** A bare domain means the public https host; a value with a scheme is used as it is. */
        fun httpBase(baseDomain: String): String =
            if (baseDomain.startsWith("http://") || baseDomain.startsWith("https://")) baseDomain.trimEnd('/')
            else "https://api.$baseDomain"
    }
}

/**
 * Every call reads the domain and bearer token from metaController at request time, so changes
 * there apply to the next request without rebuilding this client.
 */
internal class ApiClient(
    private val metaController: MetaController,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
) : IApiClient {
    /**
     * A var because evictConnectionPool swaps in a new HttpClient.
     */
    private var client = HttpClient()
    private val base: String
        get() = BaseApiService.httpBase(metaController.baseDomain) + "/v2"

    /**
     * Shared GET for the read endpoints; path must start with a slash because it is appended
     * directly to base.
     */
    private suspend fun get(path: String): HttpResponse = client.get(base + path) {
        header("Authorization", "Bearer ${metaController.authToken}")
    }

    /**
     * The body is read before the status check so a failure message carries the server's text; any
     * non-2xx status throws IllegalStateException with the code and body.
     */
    private suspend fun HttpResponse.checked(): String {
        val text = bodyAsText()
        if (!status.isSuccess()) throw IllegalStateException("HTTP ${status.value}: $text")
        return text
    }

    override suspend fun getICEServers(): List<IceServerData> =
        BaseApiService.json.decodeFromString(ListSerializer(IceServerData.serializer()), get("/iceservers").checked())

    override suspend fun getParticipantInfo(): ParticipantInfo =
        BaseApiService.json.decodeFromString(ParticipantInfo.serializer(), get("/participant/self").checked())

    /**
     * 204 No Content and a blank 2xx body both mean no active transcript and give null; any other
     * non-2xx status still throws through checked.
     */
    override suspend fun getActiveTranscript(): String? {
        val response = get("/transcript/active")
        if (response.status == HttpStatusCode.NoContent) return null
        return response.checked().ifBlank { null }
    }

    /**
     * Sends the raw bytes as the body with the file name as a query parameter; a null mimeType
     * falls back to application/octet-stream, and the result is the url field of the JSON reply,
     * which throws when that field is absent.
     */
    override suspend fun uploadFile(file: PlatformFile): String {
        val response = client.post("$base/files") {
            header("Authorization", "Bearer ${metaController.authToken}")
            parameter("name", file.name)
            contentType(file.mimeType?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream)
            setBody(file.content)
        }
        return BaseApiService.json.parseToJsonElement(response.checked()).jsonObject["url"]!!.jsonPrimitive.content
    }

    /**
     * The reply body is discarded, but checked still turns a non-2xx status into an exception.
     */
    override suspend fun sendCallStatsEvent(event: JsonObject) {
        client.post("$base/callstats") {
            header("Authorization", "Bearer ${metaController.authToken}")
            contentType(ContentType.Application.Json)
            setBody(event.toString())
        }.checked()
    }

    /**
     * The field points at the new client before the old one is closed, so a request starting in
     * between goes to the fresh client.
     */
    override fun evictConnectionPool() {
        val old = client
        client = HttpClient()
        old.close()
    }
}

/** Runs onChange when the device's network changes; the platform layer calls notifyChange. */
class RtkPlatformConnectionChangeListener(private val onChange: () -> Unit) {
    fun notifyChange() = onChange()
}
