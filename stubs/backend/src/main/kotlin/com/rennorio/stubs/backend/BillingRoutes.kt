/*
 * Stands in for the app backend's membership, billing and summary-template endpoints: the Android
 * plan packages (/api/user/vip/package/list), the verify of a Google Play subscription
 * (/api/subscription/verify), the hour packs (time-package/list) and the verify of one
 * (/verify-product), the purchase guard, the user's subscriptions and recording-time deductions,
 * and the template list, custom templates and the AI prompt generator (/api/template/...).
 *
 * Google Play itself is not here. [BillingState.playOrders] stands in for what Play would confirm
 * to the server: a purchase token is verified only if that ledger holds it for the same product
 * (a test sells one with [BillingState.sell], as the store would). Every user stays on the free
 * tier (STANDARD) until a subscription is verified; the tier, plan, end date and recording grant
 * then go into the recording area's account (getUserRecordTime, RecordingRoutes.kt). The generated
 * prompt is a plain stand-in built from the request, not an AI answer.
 */
package com.rennorio.stubs.backend

import java.util.UUID

/**
 * An Android package: a plan (the app's UserVipPackage, packageType 3/4/6/7, with its Play base
 * plan) or an hour pack (TimePackageResp, packageType 5). recordTime is in seconds, as the app
 * reads recording time; price in cents.
 */
class VipPackage(
    val id: Int,
    val packageName: String,
    val packageType: Int,
    val productId: String,
    val basePlanId: String?,
    val recordSeconds: Long,
    val validityDays: Int,
    val price: Long,
    val currency: String = "USD",
) {
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "packageName" to packageName, "packageType" to packageType, "productId" to productId,
        "platform" to "ANDROID", "recordTime" to recordSeconds, "validityDays" to validityDays,
        "status" to 1, "description" to basePlanId, "price" to price, "currency" to currency,
    )
}

/** What Play would confirm for a purchase token: the product (and base plan) it bought. */
class PlayOrder(val token: String, val productId: String, val basePlanId: String?, val orderId: String) {
    /** The uid the token was verified for; a token is good for one account only. */
    var verifiedFor: Long? = null
}

/** One subscription of a user (the app's UserVipSubscription); times are epoch ms. */
class StubSubscription(
    val id: Long,
    val uid: Long,
    val pkg: VipPackage,
    val startMs: Long,
    val endMs: Long,
    val orderNumber: String,
    val purchaseToken: String,
) {
    /** 1 while it is the user's current plan; 0 once replaced by an upgrade or a plan switch. */
    var status: Int = 1
    val createTime: String = Json.now()
    var updateTime: String = createTime

    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "uid" to uid, "packageType" to pkg.packageType, "subStartTime" to startMs, "subEndTime" to endMs,
        "availableRecordTime" to pkg.recordSeconds, "remainingTime" to pkg.recordSeconds,
        "orderNumber" to orderNumber, "originalTransactionId" to purchaseToken, "status" to status,
        "createTime" to createTime, "updateTime" to updateTime, "packageId" to pkg.id.toLong(), "giftFrequency" to 0,
    )
}

/** A summary template (the app's Template). Custom ones belong to [uid]; the others have none. */
class StubTemplate(val id: Int, val uid: Long?, var title: String, var subtitle: String, var prompt: String, var tags: String) {
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "title" to title, "subtitle" to subtitle, "prompt" to prompt, "tags" to tags,
    )
}

class BillingState(private val state: BackendState) {
    val packages: List<VipPackage> = listOf(
        VipPackage(1, "VIP Monthly", 3, "com.rennorio.vip", "com-rennorio-vip-month", 1800L * 60L, 30, 999),
        VipPackage(2, "PRO Monthly", 4, "com.rennorio.pro", "com-rennorio-pro-month", 5400L * 60L, 30, 1999),
        VipPackage(3, "VIP Yearly", 6, "com.rennorio.vip", "com-rennorio-vip-year", 1800L * 60L, 365, 9999),
        VipPackage(4, "PRO Yearly", 7, "com.rennorio.pro", "com-rennorio-pro-year", 5400L * 60L, 365, 19999),
    )

    /** In-app (consumable) hour packs; one unit adds its recordSeconds. */
    val timePackages: MutableList<VipPackage> = mutableListOf(
        VipPackage(11, "1 hour", 5, "com.rennorio.hour", null, 3600L, 365, 299),
    )

    /** Play's ledger of purchase tokens (see the file comment). */
    val playOrders = linkedMapOf<String, PlayOrder>()
    val subscriptions = mutableListOf<StubSubscription>()
    /** Recording seconds bought as hour packs, on top of the plan's grant. */
    val extraSeconds = mutableMapOf<Long, Long>()

    /** The templates every user sees, and the custom ones by id. */
    val general = mutableListOf<StubTemplate>()
    val official = mutableListOf<StubTemplate>()
    val custom = linkedMapOf<Int, StubTemplate>()
    private var nextTemplateId = 1

    init {
        general += template(null, "Meeting minutes", "Decisions, owners and next steps",
            "Summarize the meeting: list the topics discussed, the decisions made, and the action items with their owners and due dates.", "GENERAL")
        general += template(null, "Lecture notes", "Key ideas and terms",
            "Summarize the lecture: the main ideas in order, the key terms with short definitions, and the open questions.", "GENERAL")
        general += template(null, "Interview", "Questions and answers",
            "Summarize the interview as a list of the questions asked and the essence of each answer, then the overall impression.", "GENERAL")
        official += template(null, "Sales call", "Needs, objections, follow-up",
            "Summarize the sales call: the customer's needs, the objections raised, the offer made and the agreed follow-up.", "OFFICIAL")
        official += template(null, "Daily stand-up", "Done, doing, blocked",
            "Summarize the stand-up per person: what was done, what is planned next and what is blocking.", "OFFICIAL")
    }

    fun template(uid: Long?, title: String, subtitle: String, prompt: String, tags: String): StubTemplate =
        StubTemplate(nextTemplateId++, uid, title, subtitle, prompt, tags)

    /** As the store: records that [productId] (with [basePlanId] for a subscription) was bought; returns its token. */
    fun sell(productId: String, basePlanId: String? = null): String = synchronized(state) {
        val token = "play-" + UUID.randomUUID().toString()
        playOrders[token] = PlayOrder(token, productId, basePlanId, "GPA." + state.nextId())
        token
    }

    /** The user's current subscription, if it has not ended at [nowMs]. */
    fun activeOf(uid: Long, nowMs: Long = System.currentTimeMillis()): StubSubscription? =
        subscriptions.lastOrNull { it.uid == uid && it.status == 1 && it.endMs > nowMs }

    /** "VIP"/"PRO" while a subscription runs, else "STANDARD". */
    fun tierOf(uid: Long): String = activeOf(uid)?.let { tierOfProduct(it.pkg.productId) } ?: "STANDARD"

    /** Writes the plan into the recording-time account the app reads (getUserRecordTime). */
    fun applyToAccount(uid: Long) {
        val rec = state.recordings()
        val sub = activeOf(uid)
        val extra = extraSeconds[uid] ?: 0L
        if (sub == null) {
            rec.tiers.remove(uid)
            rec.activeUntilMs.remove(uid)
            rec.packageTypes.remove(uid)
            if (extra > 0L) rec.grantSeconds[uid] = rec.defaultGrantSeconds + extra else rec.grantSeconds.remove(uid)
            return
        }
        rec.tiers[uid] = tierOfProduct(sub.pkg.productId)
        rec.activeUntilMs[uid] = sub.endMs
        rec.packageTypes[uid] = sub.pkg.packageType
        rec.grantSeconds[uid] = sub.pkg.recordSeconds + extra
    }

    companion object {
        fun tierOfProduct(productId: String): String = if (productId == "com.rennorio.pro") "PRO" else "VIP"
    }
}

fun BackendState.billing(): BillingState = area("billing") { BillingState(this) }

/** A uid sent by the app must be the signed-in user's own (0 or missing means "mine"). */
private fun Call.ownUid(value: Long?): Long? {
    val uid = value ?: 0L
    return if (uid > 0L && uid != user.id) null else user.id
}

/** Custom templates, the AI prompt and new plans need an active PRO plan. */
private fun Call.isPro(): Boolean = state.billing().tierOf(user.id) == "PRO"

private fun Call.templateGroup(uid: Long): Map<String, Any?> {
    val billing = state.billing()
    return linkedMapOf(
        "general" to billing.general.map { it.toJson() },
        "official" to billing.official.map { it.toJson() },
        "custom" to billing.custom.values.filter { it.uid == uid }.map { it.toJson() },
    )
}

internal fun billingRoutes(routes: Routes) {
    // -> List<UserVipPackage>: the Android plans (the app keeps status 1 / platform ANDROID).
    routes.get("/api/user/vip/package/list") { call ->
        Json.ok(call.state.billing().packages.map { it.toJson() })
    }

    // TimePackageListReq {platform, productId} -> List<TimePackageResp>: the hour packs.
    routes.post("/api/user/vip/package/time-package/list") { call ->
        val platform = call.body.str("platform")
        val productId = call.body.str("productId")?.trim()
        val list = call.state.billing().timePackages.filter {
            (platform == null || platform.equals("ANDROID", ignoreCase = true)) &&
                (productId.isNullOrEmpty() || it.productId == productId)
        }
        Json.ok(list.map { it.toJson() })
    }

    // VerifySubscriptionRequest -> MembershipStatusResponse. The token must be one Play sold for
    // this product and base plan, not yet used by another account.
    routes.post("/api/subscription/verify") { call ->
        val billing = call.state.billing()
        val uid = call.user.id
        val productId = call.body.need("productId").trim()
        val token = call.body.str("purchaseToken")?.trim().orEmpty()
        val order = billing.playOrders[token]
        if (token.isEmpty() || order == null || order.productId != productId) {
            return@post Json.fail(40016, "Purchase could not be verified with Google Play")
        }
        if (order.verifiedFor != null && order.verifiedFor != uid) {
            return@post Json.fail(40017, "This purchase belongs to another account")
        }
        val basePlanId = call.body.str("basePlanId")?.trim()?.takeIf { it.isNotEmpty() } ?: order.basePlanId
        val pkg = billing.packages.firstOrNull { it.productId == productId && it.basePlanId == basePlanId }
            ?: billing.packages.firstOrNull { it.productId == productId && it.packageType in setOf(3, 4) }
            ?: return@post Json.fail(40016, "Unknown subscription product: $productId")
        if (order.verifiedFor == null) {
            // A new purchase replaces the current plan (an upgrade or a plan switch).
            val now = System.currentTimeMillis()
            billing.subscriptions.filter { it.uid == uid && it.status == 1 }.forEach {
                it.status = 0
                it.updateTime = Json.now()
            }
            billing.subscriptions += StubSubscription(
                id = call.state.nextId(), uid = uid, pkg = pkg, startMs = now,
                endMs = now + pkg.validityDays * 24L * 3600L * 1000L,
                orderNumber = call.body.str("orderId") ?: order.orderId, purchaseToken = token,
            )
            order.verifiedFor = uid
            billing.applyToAccount(uid)
        }
        val sub = billing.activeOf(uid)
        Json.ok(linkedMapOf(
            "tier" to billing.tierOf(uid), "activeFrom" to sub?.startMs?.toString(), "activeUntil" to sub?.endMs?.toString(),
            "autoRenew" to (sub != null), "renewPlanCode" to sub?.pkg?.basePlanId, "lastOrderId" to sub?.orderNumber,
            "sourcePlatform" to "ANDROID",
        ))
    }

    // VerifyProductRequest -> null: an hour pack adds its recording time once per token.
    routes.post("/api/subscription/verify-product") { call ->
        val billing = call.state.billing()
        val uid = call.user.id
        val productId = call.body.need("productId").trim()
        val token = call.body.str("purchaseToken")?.trim().orEmpty()
        val order = billing.playOrders[token]
        val seconds = billing.timePackages.firstOrNull { it.productId == productId }?.recordSeconds
        if (order == null || order.productId != productId || seconds == null) {
            return@post Json.fail(40016, "Purchase could not be verified with Google Play")
        }
        if (order.verifiedFor != null) {
            return@post Json.fail(40018, "This purchase has already been used")
        }
        val quantity = (call.body.int("quantity") ?: 1).coerceAtLeast(1)
        order.verifiedFor = uid
        billing.extraSeconds[uid] = (billing.extraSeconds[uid] ?: 0L) + seconds * quantity
        billing.applyToAccount(uid)
        Json.ok(null)
    }

    // -> SubscriptionPurchaseGuardResponse: a running plan blocks a new purchase (Play upgrades and
    // plan switches are let through by the app itself).
    routes.get("/api/subscription/purchase-guard") { call ->
        val billing = call.state.billing()
        val sub = billing.activeOf(call.user.id)
        Json.ok(linkedMapOf(
            "canSubscribe" to (sub == null), "hasActiveMembership" to (sub != null),
            "tier" to billing.tierOf(call.user.id), "activeUntil" to sub?.endMs?.toString(),
            "blockingPlatform" to if (sub != null) "ANDROID" else null,
        ))
    }

    // -> List<UserVipSubscription>, newest first.
    routes.get("/api/user/vip/subscription/list") { call ->
        val uid = call.user.id
        Json.ok(call.state.billing().subscriptions.filter { it.uid == uid }.sortedByDescending { it.id }.map { it.toJson() })
    }

    // UserRecordingUsageListReq {pageNum, pageSize} -> IPage<UserRecordingUsage>: one deduction per
    // transcribed recording (its length), newest first.
    routes.post("/api/user/recording/usage/list") { call ->
        val uid = call.user.id
        val pageNum = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val pageSize = (call.body.int("pageSize") ?: 10).coerceIn(1, 1000)
        val tier = call.state.billing().tierOf(uid)
        val all = call.state.recordings().filesOf(uid).sortedByDescending { it.id }.map { file ->
            linkedMapOf<String, Any?>(
                "id" to file.id, "uid" to uid, "recordId" to file.id, "recordName" to file.filename,
                "subscriptionId" to (call.state.billing().activeOf(uid)?.id ?: 0L), "packageType" to tier,
                "usedRecordTime" to file.duration.toLong(),
                "createTime" to runCatching { java.time.Instant.parse(file.createdAt).toEpochMilli() }.getOrNull(),
            )
        }
        val pages = if (all.isEmpty()) 0L else ((all.size + pageSize - 1) / pageSize).toLong()
        Json.ok(linkedMapOf(
            "records" to all.drop((pageNum - 1) * pageSize).take(pageSize), "total" to all.size.toLong(),
            "size" to pageSize.toLong(), "current" to pageNum.toLong(), "pages" to pages,
        ))
    }

    // ?uid&langCode -> TemplateAPIResponse {data: TemplateGroup}
    routes.get("/api/template/list/v2") { call ->
        val uid = call.ownUid(call.query("uid")?.toLongOrNull()) ?: return@get Json.fail(403, "Not your account")
        Json.ok(call.templateGroup(uid))
    }

    // DELETE ?uid&templateId -> bare status: only the user's own custom templates.
    routes.delete("/api/template/delete") { call ->
        val uid = call.ownUid(call.query("uid")?.toLongOrNull()) ?: return@delete Json.status(403)
        val id = call.query("templateId")?.toIntOrNull() ?: return@delete Json.status(400)
        val billing = call.state.billing()
        if (billing.custom[id]?.uid != uid) return@delete Json.status(404)
        billing.custom.remove(id)
        Json.status(200)
    }

    // {uid, title, prompt, tags} -> ApiWrapper<Template>
    routes.post("/api/template/custom") { call ->
        val uid = call.ownUid(call.body.str("uid")?.toLongOrNull()) ?: return@post Json.fail(403, "Not your account")
        if (!call.isPro()) return@post Json.fail(403, "Custom templates need a PRO membership")
        val billing = call.state.billing()
        val title = call.body.need("title").trim()
        val prompt = call.body.need("prompt").trim()
        if (title.length > 20) return@post Json.fail(400, "The title is longer than 20 characters")
        val tpl = billing.template(uid, title, "", prompt, call.body.str("tags").orEmpty())
        billing.custom[tpl.id] = tpl
        Json.ok(tpl.toJson())
    }

    // {uid, id, title, prompt, tags} -> ApiWrapper<Template>: edits one of the user's templates.
    routes.post("/api/template/custom/save") { call ->
        val uid = call.ownUid(call.body.str("uid")?.toLongOrNull()) ?: return@post Json.fail(403, "Not your account")
        if (!call.isPro()) return@post Json.fail(403, "Custom templates need a PRO membership")
        val billing = call.state.billing()
        val id = call.body.str("id")?.toIntOrNull() ?: throw BadRequest("missing id")
        val tpl = billing.custom[id]?.takeIf { it.uid == uid } ?: return@post Json.fail(404, "Template not found")
        val title = call.body.need("title").trim()
        if (title.length > 20) return@post Json.fail(400, "The title is longer than 20 characters")
        tpl.title = title
        tpl.prompt = call.body.need("prompt").trim()
        call.body.str("tags")?.let { tpl.tags = it }
        Json.ok(tpl.toJson())
    }

    // TemplatePromptGenerateReq {userInput, language} -> ApiWrapper<TemplatePromptGenerateResp>:
    // a prompt that restates the user's answers as instructions.
    routes.post("/api/template/ai/generate") { call ->
        if (!call.isPro()) return@post Json.fail(403, "Generating prompts needs a PRO membership")
        val input = call.body.need("userInput").trim()
        val language = call.body.str("language")?.trim().takeUnless { it.isNullOrEmpty() } ?: "en"
        val lines = input.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val prompt = buildString {
            append("Summarize the recording according to these requirements:\n")
            lines.forEachIndexed { i, line -> append(i + 1).append(". ").append(line).append('\n') }
            append("Write the summary in the language \"").append(language).append("\".")
        }
        Json.ok(linkedMapOf("prompt" to prompt))
    }
}
