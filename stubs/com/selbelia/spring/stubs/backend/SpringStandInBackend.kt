// Stand-in for the Spring backend server (the SpringApi contract, live socket and media URLs), run in-process on loopback.
package com.selbelia.spring.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * A running stand-in backend. [baseUrl] ends in a slash, as the app's Retrofit base URL must.
 */
class SpringStandInBackend private constructor(
    private val server: EmbeddedServer<*, *>,
    val port: Int,
    val settings: Settings,
) {
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() = server.stop(100, 1_000)

    /**
     * Server settings: token lifetimes, the starting wallet balance, the meeting server that live room
     * tokens point at, the Google client id an ID token's `aud` must match (when set), and the sign-in
     * identifiers (e-mail or name) that are administrators, and the published app-update manifest file.
     */
    data class Settings(
        val accessTokenTtlSeconds: Long = 900,
        val refreshTokenTtlSeconds: Long = 30L * 24 * 3600,
        val startingBalance: Long = 1_000,
        val meetingBaseUrl: String = "http://127.0.0.1:7443",
        val googleClientId: String? = null,
        val adminIdentifiers: Set<String> = emptySet(),
        val appUpdateManifest: java.io.File? = null,
    )

    companion object {
        fun start(port: Int = 0, settings: Settings = Settings()): SpringStandInBackend {
            val store = Store(settings)
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                install(WebSockets)
                routing { store.installRoutes(this) }
            }.start(wait = false)
            val boundPort = runBlocking { server.engine.resolvedConnectors().first().port }
            return SpringStandInBackend(server, boundPort, settings)
        }
    }
}

/** Starts the stand-in on the port given as the first argument or `-Dspring.backend.port` (8080). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("spring.backend.port")?.toIntOrNull() ?: 8080
    val settings = SpringStandInBackend.Settings(
        meetingBaseUrl = System.getProperty("spring.meeting.baseUrl") ?: "http://127.0.0.1:7443",
        googleClientId = System.getProperty("spring.google.clientId"),
        adminIdentifiers = System.getProperty("spring.backend.admins").orEmpty()
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet(),
        appUpdateManifest = System.getProperty("spring.backend.appUpdateManifest")?.let { java.io.File(it) },
    )
    val backend = SpringStandInBackend.start(port, settings)
    println("Spring stand-in backend listening on ${backend.baseUrl}")
    Thread.currentThread().join()
}

internal fun Store.installRoutes(route: Route) {
    accountRoutes(route)
    contentRoutes(route)
    liveRoutes(route)
    // The release manifest is a static file the operator publishes; without one there is no update.
    route.get("/app-update.json") {
        val file = settings.appUpdateManifest?.takeIf { it.isFile } ?: notFound("No app update is published.")
        call.respondText(file.readText(), ContentType.Application.Json)
    }
}

internal class ApiError(val status: HttpStatusCode, val code: String, message: String) : RuntimeException(message)

internal fun bad(message: String): Nothing = throw ApiError(HttpStatusCode.BadRequest, "bad_request", message)
internal fun unauthorized(message: String): Nothing = throw ApiError(HttpStatusCode.Unauthorized, "unauthorized", message)
internal fun forbidden(message: String): Nothing = throw ApiError(HttpStatusCode.Forbidden, "forbidden", message)
internal fun notFound(message: String): Nothing = throw ApiError(HttpStatusCode.NotFound, "not_found", message)
internal fun conflict(message: String): Nothing =
    throw ApiError(HttpStatusCode.Conflict, "conflict", "conflict: $message")

internal val Get = HttpMethod.Get
internal val Post = HttpMethod.Post
internal val Put = HttpMethod.Put
internal val Patch = HttpMethod.Patch
internal val Delete = HttpMethod.Delete

internal val standInJson = Json { ignoreUnknownKeys = true }

/** A JSON object from pairs; a null pair is left out, a null value is written as JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>?): JsonObject =
    JsonObject(pairs.filterNotNull().associate { (key, value) -> key to json(value) })

/** A JSON object that leaves out null values (the feed items, whose readers take JSON null as text). */
internal fun sparse(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (key, value) -> key to json(value) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

internal fun errorJson(code: String, message: String?) = obj("error" to obj("code" to code, "message" to message))

/** One request: its body, path and query values, and the signed-in user when the endpoint needs one. */
internal class Ctx(val call: ApplicationCall, private val store: Store, val body: ByteArray) {
    val baseUrl: String = call.request.headers["Host"]?.let { "http://$it/" } ?: "http://127.0.0.1/"
    val user: User by lazy { store.authenticate(call.request.headers["Authorization"]) }
    val json: JsonObject by lazy {
        if (body.isEmpty()) bad("A JSON body is required")
        runCatching { standInJson.parseToJsonElement(body.decodeToString()).jsonObject }
            .getOrElse { bad("The body is not a JSON object") }
    }

    fun p(name: String): String = call.parameters[name] ?: bad("$name is required")
    fun q(name: String): String? = call.request.queryParameters[name]
    fun header(name: String): String? = call.request.headers[name]
    fun idempotencyKey(): String = header("Idempotency-Key")?.takeIf { it.isNotBlank() } ?: bad("Idempotency-Key is required")

    fun has(key: String) = key in json
    fun optStr(key: String): String? = when (val v = json[key]) {
        null, JsonNull -> null
        is JsonPrimitive -> if (v.isString) v.content else bad("$key must be a string")
        else -> bad("$key must be a string")
    }
    fun str(key: String): String = optStr(key) ?: bad("$key is required")
    fun optLong(key: String): Long? = json[key]?.takeUnless { it is JsonNull }
        ?.let { (it as? JsonPrimitive)?.longOrNull ?: bad("$key must be a whole number") }
    fun long(key: String): Long = optLong(key) ?: bad("$key is required")
    fun optInt(key: String): Int? = json[key]?.takeUnless { it is JsonNull }
        ?.let { (it as? JsonPrimitive)?.intOrNull ?: bad("$key must be a whole number") }
    fun bool(key: String, default: Boolean): Boolean = json[key]?.takeUnless { it is JsonNull }
        ?.let { (it as? JsonPrimitive)?.takeUnless { p -> p.isString }?.booleanOrNull ?: bad("$key must be true or false") }
        ?: default
    fun strList(key: String): List<String> = when (val v = json[key]) {
        null, JsonNull -> emptyList()
        is JsonArray -> v.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: bad("$key must hold strings") }
        else -> bad("$key must be a list")
    }
    fun optObj(key: String): JsonObject? = when (val v = json[key]) {
        null, JsonNull -> null
        is JsonObject -> v
        else -> bad("$key must be an object")
    }

    /** Reads and checks a present field now; the returned assignment runs once every field has passed. */
    fun <T> update(present: Boolean, read: () -> T, assign: (T) -> Unit): (() -> Unit)? =
        if (present) read().let { value -> { assign(value) } } else null

    /** Paging by an opaque cursor (an offset); an empty or absent cursor is the first page. */
    fun <T> page(items: List<T>, defaultLimit: Int, render: (T) -> JsonElement): JsonObject {
        val limit = (q("limit")?.toIntOrNull() ?: defaultLimit).coerceIn(1, 100)
        val offset = q("cursor").orEmpty().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 } ?: bad("Invalid cursor")
        val slice = items.drop(offset).take(limit)
        val next = (offset + slice.size).takeIf { it < items.size }?.toString()
        return obj("items" to slice.map(render), "next_cursor" to next)
    }
}

/** Registers one JSON endpoint; the handler runs under the store's lock and its ApiError becomes the error envelope. */
internal fun Store.on(route: Route, method: HttpMethod, path: String, handler: Ctx.() -> JsonElement) {
    route.route(path, method) {
        handle {
            val ctx = Ctx(call, this@on, call.receive<ByteArray>())
            val (status, result) = try {
                HttpStatusCode.OK to synchronized(this@on) { ctx.handler() }
            } catch (error: ApiError) {
                error.status to errorJson(error.code, error.message)
            }
            call.respondText(result.toString(), ContentType.Application.Json, status)
        }
    }
}
