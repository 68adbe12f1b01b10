/*
 * Stands in for the app backend's firmware service for the glasses: the latest published firmware
 * per release (/api/firmware/latest?langCode=, with release notes in the asked language, English
 * otherwise) and the firmware image itself (/api/firmware/file/{id}), which the app downloads with
 * HttpURLConnection and resumes with a Range header (answered 206). The releases are state
 * ([FirmwareState]) that tests can change: publish a newer one to make the app offer an update.
 */
package com.rennorio.stubs.backend

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class FirmwareRelease(
    val id: Long,
    val version: String,
    /** langCode -> release notes; "en" is the fallback. */
    val notes: Map<String, String>,
    val image: ByteArray,
    val createTime: Long = System.currentTimeMillis(),
) {
    private val parts = version.trim().removePrefix("V").removePrefix("v").split('.').map { it.toIntOrNull() }
    val major: Int? get() = parts.getOrNull(0)
    val minor: Int? get() = parts.getOrNull(1)
}

class FirmwareState(private val state: BackendState) {
    val releases = mutableListOf<FirmwareRelease>()

    init {
        publish("1.2.0", mapOf("en" to "Better battery life and a steadier connection."))
    }

    /** Publishes a release whose image is [size] bytes of a recognisable pattern headed by its version. */
    fun publish(version: String, notes: Map<String, String>, size: Int = 64 * 1024): FirmwareRelease {
        val header = "RENNORIO-FW $version\n".toByteArray()
        val image = ByteArray(size) { i -> if (i < header.size) header[i] else (i * 31 % 251).toByte() }
        return FirmwareRelease(state.nextId(), version, notes, image).also { releases += it }
    }

    /** The newest release is the one published last. */
    fun latest(): FirmwareRelease? = releases.lastOrNull()
}

fun BackendState.firmware(): FirmwareState = area("firmware") { FirmwareState(this) }

/** The address the app used (its Host header), for the absolute download URL. */
private fun Call.base(): String = header("Host")?.let { "http://$it" } ?: request.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }

internal fun bleRoutes(routes: Routes) {
    // FirmwareLatestResp {id, major, minor, version, text, create_time, download_url}; null when none is published.
    routes.get("/api/firmware/latest") { call ->
        val r = call.state.firmware().latest() ?: return@get Json.ok(null)
        val lang = call.query("langCode").orEmpty()
        Json.ok(linkedMapOf(
            "id" to r.id, "major" to r.major, "minor" to r.minor, "version" to r.version,
            "text" to (r.notes[lang] ?: r.notes["en"] ?: ""),
            "create_time" to r.createTime,
            "download_url" to "${call.base()}/api/firmware/file/${r.id}",
        ))
    }

    // The image; "Range: bytes=N-" answers the rest from N (206), as a resumed download asks.
    routes.get("/api/firmware/file/{id}", auth = false) { call ->
        val r = call.state.firmware().releases.firstOrNull { it.id.toString() == call.pathParam("id") }
            ?: return@get MockResponse().setResponseCode(404)
        val from = call.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        if (from == null || from <= 0) {
            MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(r.image))
        } else if (from >= r.image.size) {
            MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${r.image.size}")
        } else {
            MockResponse().setResponseCode(206)
                .setHeader("Content-Type", "application/octet-stream")
                .setHeader("Content-Range", "bytes $from-${r.image.size - 1}/${r.image.size}")
                .setBody(Buffer().write(r.image, from, r.image.size - from))
        }
    }
}
