/*
 * Stands in for the app backend's help and support side: the latest Android app version per
 * channel (/api/android/version/latest), the user guide (categories, list with category and
 * keyword filter, detail as step pages or an article) and the support web pages the app opens in
 * its web view (/FAQ, /user-guide/index-n.html, /user-guide/detail.html) with the guide images they
 * show (/static/guide/{name}). The guide catalogue is state ([SupportState]) that tests can change.
 */
package com.rennorio.stubs.backend

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class AppVersion(val id: Long, var version: String, var url: String, var text: String?)

class GuideCategory(val id: Long, val title: String, val sortOrder: Int)

/** One page of a guide: TEXT blocks (slot TITLE/BODY), media blocks (IMAGE/VIDEO) and BUTTON blocks. */
class GuidePage(val sortOrder: Int, val layoutType: String? = null, val blocks: List<Map<String, Any?>>)

class Guide(
    val id: Long,
    val categoryId: Long,
    val title: String,
    val sortOrder: Int,
    val displayMode: String,
    val pages: List<GuidePage>,
)

class SupportState(state: BackendState) {
    /** channel -> latest published version; an unknown channel has none. */
    val versions = linkedMapOf<String, AppVersion>()
    val categories = mutableListOf<GuideCategory>()
    val guides = mutableListOf<Guide>()
    val faq = mutableListOf<Pair<String, String>>()

    init {
        versions["GOOGLE"] = AppVersion(state.nextId(), "2.7.1", "https://play.google.com/store/apps/details?id=com.rennorio.dymestyandroid", null)
        val start = GuideCategory(state.nextId(), "Getting started", 1).also { categories += it }
        val rec = GuideCategory(state.nextId(), "Recording", 2).also { categories += it }
        fun text(slot: String, content: String, order: Int) =
            linkedMapOf<String, Any?>("blockType" to "TEXT", "slot" to slot, "content" to content, "sortOrder" to order)
        fun image(slot: String, source: String?, name: String, order: Int) =
            linkedMapOf<String, Any?>("blockType" to "IMAGE", "slot" to slot, "source" to source, "url" to "/static/guide/$name", "sortOrder" to order)
        guides += Guide(state.nextId(), start.id, "Pair your glasses", 1, "STEPS", listOf(
            GuidePage(1, blocks = listOf(text("TITLE", "Turn the glasses on", 1), text("BODY", "Hold the button on the right arm for three seconds.", 2), image("PRIMARY", "APP", "power.png", 3))),
            GuidePage(2, blocks = listOf(text("TITLE", "Connect in the app", 1), text("BODY", "Open Device and tap Connect.\nKeep the glasses close to the phone.", 2), image("PRIMARY", "APP", "connect.png", 3), image("SECONDARY", "GLASSES", "glasses.png", 4))),
        ))
        guides += Guide(state.nextId(), rec.id, "Record a meeting", 1, "ARTICLE", listOf(
            GuidePage(1, blocks = listOf(text("TITLE", "Start a recording", 1), text("BODY", "Tap the record button on the home screen. The transcript appears when the recording is uploaded.", 2))),
            GuidePage(2, blocks = listOf(text("TITLE", "Summaries", 1), text("BODY", "Open a recording and choose a template to get a summary.", 2),
                linkedMapOf("blockType" to "BUTTON", "slot" to "ACTION", "content" to "Open the FAQ", "url" to """{"url":"/FAQ","type":"system-webview"}""", "sortOrder" to 3))),
        ))
        faq += "How do I pair my glasses?" to "Turn them on, open Device and tap Connect."
        faq += "Where are my recordings?" to "On the Recording tab, newest first."
        faq += "How do I delete my account?" to "Profile, Account security, Delete account."
    }

    fun categoryJson(c: GuideCategory) = linkedMapOf("id" to c.id, "title" to c.title, "sortOrder" to c.sortOrder)

    fun listItemJson(g: Guide) = linkedMapOf("id" to g.id, "categoryId" to g.categoryId, "title" to g.title, "coverUrl" to null, "sortOrder" to g.sortOrder)

    fun detailJson(g: Guide, base: String) = linkedMapOf(
        "id" to g.id, "categoryId" to g.categoryId, "title" to g.title, "sortOrder" to g.sortOrder,
        "displayMode" to g.displayMode, "presentation" to g.displayMode,
        "pages" to g.pages.map { p ->
            linkedMapOf("sortOrder" to p.sortOrder, "platform" to "ANDROID", "layoutType" to p.layoutType,
                "blocks" to p.blocks.map { b ->
                    b.mapValues { (k, v) ->
                        when {
                            k != "url" || v !is String -> v
                            v.startsWith("/") -> base + v
                            // A button's jump payload {"url": "/...", "type": ...} gets an absolute url too.
                            else -> v.replace("\"url\":\"/", "\"url\":\"$base/")
                        }
                    }
                })
        },
        "steps" to null,
    )
}

fun BackendState.support(): SupportState = area("support") { SupportState(this) }

/** The address the app used (its Host header), for absolute media and link URLs. */
private fun Call.base(): String = header("Host")?.let { "http://$it" } ?: request.requestUrl!!.let { "${it.scheme}://${it.host}:${it.port}" }

private fun html(title: String, body: String): MockResponse = MockResponse()
    .setHeader("Content-Type", "text/html; charset=utf-8")
    .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>")

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** A 1x1 PNG: the guide pictures only need to be images the app can load. */
private val PNG_1X1: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

internal fun supportRoutes(routes: Routes) {
    // AndroidVersionReq {channel} -> AndroidVersionResp {id, url, version, text}
    routes.post("/api/android/version/latest", auth = false) { call ->
        val v = call.state.support().versions[call.body.need("channel")] ?: return@post Json.ok(null)
        Json.ok(linkedMapOf("id" to v.id, "url" to v.url, "version" to v.version, "text" to v.text))
    }

    // User guide API: body {lang, platform, categoryId?, keyword?, id?}, answered in the envelope.
    routes.post("/api/user-guide/categories", auth = false) { call ->
        val s = call.state.support()
        Json.ok(s.categories.sortedBy { it.sortOrder }.map(s::categoryJson))
    }
    routes.post("/api/user-guide/list", auth = false) { call ->
        val s = call.state.support()
        val categoryId = call.body.long("categoryId")
        val keyword = call.body.str("keyword")?.trim().orEmpty()
        Json.ok(s.guides
            .filter { categoryId == null || it.categoryId == categoryId }
            .filter { keyword.isEmpty() || it.title.contains(keyword, ignoreCase = true) ||
                it.pages.any { p -> p.blocks.any { b -> (b["content"] as? String)?.contains(keyword, ignoreCase = true) == true } } }
            .sortedWith(compareBy({ it.categoryId }, { it.sortOrder }))
            .map(s::listItemJson))
    }
    routes.post("/api/user-guide/detail", auth = false) { call ->
        val s = call.state.support()
        val id = call.body.long("id") ?: throw BadRequest("missing id")
        val guide = s.guides.firstOrNull { it.id == id } ?: return@post Json.fail(404, "Guide not found")
        Json.ok(s.detailJson(guide, call.base()))
    }

    // Support web pages.
    routes.get("/FAQ", auth = false) { call ->
        html("FAQ", call.state.support().faq.joinToString("") { (q, a) -> "<h3>${esc(q)}</h3><p>${esc(a)}</p>" })
    }
    routes.get("/user-guide/index-n.html", auth = false) { call ->
        val s = call.state.support()
        val categoryId = call.query("categoryId")?.toLongOrNull()
        html("User guide", s.guides.filter { categoryId == null || it.categoryId == categoryId }.joinToString("") {
            "<p><a href=\"/user-guide/detail.html?id=${it.id}&lang=${call.query("lang") ?: "en"}&platform=ANDROID\">${esc(it.title)}</a></p>"
        })
    }
    routes.get("/user-guide/detail.html", auth = false) { call ->
        val s = call.state.support()
        val guide = s.guides.firstOrNull { it.id == call.query("id")?.toLongOrNull() }
            ?: return@get MockResponse().setResponseCode(404)
        html(esc(guide.title), guide.pages.sortedBy { it.sortOrder }.joinToString("") { p ->
            p.blocks.joinToString("") { b ->
                when (b["blockType"]) {
                    "TEXT" -> if (b["slot"] == "TITLE") "<h2>${esc(b["content"] as String)}</h2>" else "<p>${esc(b["content"] as String)}</p>"
                    "IMAGE" -> "<img src=\"${b["url"]}\">"
                    else -> ""
                }
            }
        })
    }
    routes.get("/static/guide/{name}", auth = false) { _ ->
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PNG_1X1))
    }
}
