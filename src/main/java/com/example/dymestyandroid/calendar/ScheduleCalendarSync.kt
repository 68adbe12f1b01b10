/*
 * Pulls events for a date range from the primary Google calendar and, through Microsoft Graph,
 * from the primary Outlook calendar, and writes them into one writable local calendar. Google rows
 * are keyed "g|" plus the server id and Outlook rows "o|" plus the server id. Each event is passed
 * to either an upsert writer or an add-if-missing writer, and every true result is counted. In
 * full mode, stale rows in the range are cleared before the fetch. Rows whose server ids were not
 * seen are deleted afterwards, but only when the fetch ran to the end.
 */
package com.example.dymestyandroid.calendar

import android.content.Context
import androidx.core.text.HtmlCompat
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.msal.resolveOutlookAccessToken
import com.example.dymestyandroid.storage.UserPrefs
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.Calendar
import com.google.api.services.calendar.model.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.TimeUnit

private const val TAG = "ScheduleCalendarSync"

/**
 * Built lazily on first use and shared by every Outlook page request. It allows HTTP/1.1 only and
 * retries on connection failures, on top of the manual three-attempt loop in the Outlook import.
 */
private val outlookGraphHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
}

/**
 * Root of the Google Calendar and Graph calls: the service's own while the server address
 * (ApiConfig) is the app's own, else that address (the backend replacement answers both there).
 */
private fun mailCalendarApiRoot(serviceRoot: String): String =
    if (ApiConfig.BASE_URL == ApiConfig.DEFAULT_BASE_URL) serviceRoot else ApiConfig.BASE_URL.trimEnd('/') + "/"

/** 取第一条有效提醒分钟数；使用默认提醒时为 10，无则 null */
private fun parseGoogleEventReminderMinutes(ev: Event): Int? {
    // Example: useDefault true gives 10. Overrides [sms 5, popup 30] give 30, since popup is the
    // first accepted method. Overrides [sms 5] give 5 from the final fallback.
    val rem = ev.reminders ?: return null
    if (rem.useDefault == true) return 10
    val overrides = rem.overrides ?: return null
    for (o in overrides) {
        val m = o.method?.trim()?.lowercase() ?: ""
        if (m == "popup" || m == "email" || m == "default") {
            o.minutes?.let { return it }
        }
    }
    return overrides.firstOrNull()?.minutes
}

/**
 * Returns null when the reminder is off or reminderMinutesBeforeStart is absent (read as -1). Zero
 * is kept as a valid "at start" reminder.
 */
private fun parseOutlookGraphReminderMinutes(o: JSONObject): Int? {
    if (!o.optBoolean("isReminderOn", false)) return null
    val m = o.optInt("reminderMinutesBeforeStart", -1)
    return if (m >= 0) m else null
}

/**
 * 拉取 Google 主日历指定日期范围，写入本地可写日历。
 * 导入行 ID 前缀 g|。
 */
suspend fun importGoogleCalendarToLocal(
    context: Context,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    addIfMissingOnly: Boolean = false
): Int = withContext(Dispatchers.IO) {
    pruneExpiredCloudImportDismissals(context)
    // Holds every server id seen in this run, including locally edited events that are skipped.
    // Those ids must stay here so the final deletion pass does not remove them.
    val keptIds = mutableSetOf<String>()
    // Set true only after every page has been read. An exception on any page leaves it false, and
    // the server-driven deletion is then skipped.
    var ok = false
    // Stays null until a writable calendar is found. The deletion pass after the try block also
    // requires it to be non-null.
    var syncLocalToken: Long? = null
    var imported = 0
    try {
        val (gmailFromPrefs, _) = UserPrefs.getGmailInfo(context)
        if (gmailFromPrefs == null || !UserPrefs.isGmailBound(context)) {
            Timber.tag(TAG).d("Gmail 未绑定，跳过拉取")
            return@withContext 0
        }
        val signIn = GoogleSignIn.getLastSignedInAccount(context)
        // If the device's signed-in Google email is non-blank and differs from the stored Gmail
        // (case-insensitive), the signed-in account is used for the credential. Otherwise the
        // stored address is used.
        val accountName = if (!signIn?.email.isNullOrBlank() && !signIn!!.email.equals(gmailFromPrefs, ignoreCase = true)) {
            Timber.tag(TAG).w("绑定邮箱与 Google 当前登录不一致，使用登录账户拉取: ${signIn.email}（prefs=$gmailFromPrefs）")
            signIn.email!!
        } else {
            gmailFromPrefs
        }
        val calendarId = getBestWritableCalendarIdForCloudImport(context)
        if (calendarId == null) {
            Timber.tag(TAG).e("无可写本地日历，跳过 Google 拉取")
            return@withContext 0
        }
        syncLocalToken = calendarId
        // Only full mode clears stale rows first. Add-if-missing mode leaves existing local rows
        // untouched.
        if (!addIfMissingOnly) {
            removeStaleCloudImportsInRangeBeforeFetch(
                context,
                calendarId,
                rangeStart,
                rangeEnd
            )
        }

        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            setOf("https://www.googleapis.com/auth/calendar.events")
        ).setSelectedAccountName(accountName)

        val transport = GoogleNetHttpTransport.newTrustedTransport()
        val jsonFactory = GsonFactory.getDefaultInstance()
        val service = Calendar.Builder(transport, jsonFactory, credential)
            .setApplicationName("Rennorio")
            .setRootUrl(mailCalendarApiRoot(Calendar.DEFAULT_ROOT_URL))
            .build()

        val z = ZoneId.systemDefault()
        // The window covers whole local days. For example, rangeStart equal to rangeEnd queries
        // from that day's local midnight up to, but not including, the next local midnight.
        val timeMinDt = DateTime(Date.from(rangeStart.atStartOfDay(z).toInstant()))
        val timeMaxDt = DateTime(Date.from(rangeEnd.plusDays(1).atStartOfDay(z).toInstant()))

        var pageToken: String? = null
        do {
            // singleEvents(true) makes Google expand recurring events into separate instances,
            // each with its own id. orderBy startTime requires this expansion.
            val list = service.events().list("primary")
                .setTimeMin(timeMinDt)
                .setTimeMax(timeMaxDt)
                .setSingleEvents(true)
                .setOrderBy("startTime")
                .setMaxResults(250)
            if (pageToken != null) {
                list.setPageToken(pageToken)
            }
            val events = list.execute()
            for (ev in events.items ?: emptyList()) {
                val gid = ev.id ?: continue
                // The id is recorded before the locally-edited check, so an edited event still
                // counts as present on the server.
                keptIds.add(gid)
                val uid = "g|$gid"
                if (isCloudImportLocallyEdited(context, uid)) {
                    continue
                }

                val title = ev.summary ?: ""
                val desc = ev.description ?: ""
                // The server's last-modified time as an RFC 3339 string, or null when absent or
                // blank. It is handed to the writers with the event.
                val serverModified = ev.updated?.toStringRfc3339()?.trim()?.takeIf { it.isNotEmpty() }
                val reminderMinutes = parseGoogleEventReminderMinutes(ev)
                val s = ev.start?.date
                if (s != null) {
                    // All-day events carry only a date, and the first 10 characters are the
                    // YYYY-MM-DD part. The end date is exclusive, and a missing end falls back to
                    // one day after the start.
                    val startDay = LocalDate.parse(s.toStringRfc3339().take(10))
                    val endD = ev.end?.date
                    val endDayEx = if (endD != null) {
                        LocalDate.parse(endD.toStringRfc3339().take(10))
                    } else {
                        startDay.plusDays(1)
                    }
                    // All-day bounds are stored as UTC midnights, not local midnights, matching
                    // the Outlook all-day path in graphEventToLocalMillis.
                    val st = startDay.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                    val en = endDayEx.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                    val ok = if (addIfMissingOnly) {
                        ensureImportedCalendarEventIfMissing(
                            context, calendarId,
                            uid, title, desc, st, en, true,
                            serverModified,
                            reminderMinutes
                        )
                    } else {
                        upsertImportedCalendarEvent(
                            context, calendarId,
                            uid, title, desc, st, en, true,
                            serverModified,
                            reminderMinutes
                        )
                    }
                    if (ok) {
                        imported++
                    }
                } else {
                    // A timed event missing either start or end dateTime is skipped silently. Its
                    // id was already added to keptIds, so it is still protected from deletion.
                    val startDt = ev.start?.dateTime ?: continue
                    val endDt = ev.end?.dateTime ?: continue
                    // DateTime.value is milliseconds since the epoch, so timed events need no zone
                    // conversion here.
                    val st = startDt.value
                    val en = endDt.value
                    val ok = if (addIfMissingOnly) {
                        ensureImportedCalendarEventIfMissing(
                            context, calendarId,
                            uid, title, desc, st, en, false,
                            serverModified,
                            reminderMinutes
                        )
                    } else {
                        upsertImportedCalendarEvent(
                            context, calendarId,
                            uid, title, desc, st, en, false,
                            serverModified,
                            reminderMinutes
                        )
                    }
                    if (ok) {
                        imported++
                    }
                }
            }
            // A null nextPageToken ends the loop. Each page holds at most 250 items.
            pageToken = events.nextPageToken
        } while (pageToken != null)

        Timber.tag(TAG).d("✅ Google 日历拉取完成，写入/更新 $imported 条")
        ok = true
    } catch (e: UserRecoverableAuthIOException) {
        Timber.tag(TAG).e("❌ Gmail 拉取需用户干预: ${e.message}")
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "%s", "❌ Google 日历拉取失败: ${e.message}")
    }
    // Deletion runs only in full mode after a complete fetch. It compares local "g|" rows in the
    // range against keptIds.
    if (!addIfMissingOnly && ok && syncLocalToken != null) {
        val removed = deleteLocalImportsMissingOnServer(
            context, "g|", syncLocalToken, rangeStart, rangeEnd, keptIds
        )
        if (removed > 0) {
            Timber.tag(TAG).d("Google：已按云端删除同步移除本地 $removed 条")
        }
    }
    // The count is returned even after a failure, so it may reflect a partially imported range.
    imported
}

/**
 * 拉取 Outlook 主日历在 [rangeStart, rangeEnd] 内的日程，写入本地可写日历。
 * 导入行 ID 前缀 o|。
 */
suspend fun importOutlookCalendarToLocal(
    context: Context,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    addIfMissingOnly: Boolean = false
): Int = withContext(Dispatchers.IO) {
    pruneExpiredCloudImportDismissals(context)
    val outlookKeptServerIds = mutableSetOf<String>()
    var outlookFetchOk = false
    var syncLocalToken: Long? = null
    var imported = 0
    try {
        // Unlike the Google path, there is no stored address to check; only the bound flag and a
        // usable token gate the fetch.
        if (!UserPrefs.isOutlookBound(context)) {
            Timber.tag(TAG).d("Outlook 未绑定，跳过拉取")
            return@withContext 0
        }

        val token = resolveOutlookAccessToken(context)
        if (token.isNullOrBlank()) {
            Timber.tag(TAG).d("Outlook token 不可用，跳过拉取")
            return@withContext 0
        }

        val calendarId = getBestWritableCalendarIdForCloudImport(context)
        if (calendarId == null) {
            Timber.tag(TAG).e("无可写本地日历，跳过 Outlook 拉取")
            return@withContext 0
        }
        syncLocalToken = calendarId
        if (!addIfMissingOnly) {
            removeStaleCloudImportsInRangeBeforeFetch(
                context,
                calendarId,
                rangeStart,
                rangeEnd
            )
        }

        // The Graph window uses local midnights from rangeStart up to the day after rangeEnd,
        // rendered as ISO instants ending in "Z". They are URL-encoded because they contain
        // colons.
        val startUtc = rangeStart.atStartOfDay(ZoneId.systemDefault())
        val endUtcExclusive = rangeEnd.plusDays(1).atStartOfDay(ZoneId.systemDefault())
        val startParam =
            startUtc.format(java.time.format.DateTimeFormatter.ISO_INSTANT)
        val endParam =
            endUtcExclusive.format(java.time.format.DateTimeFormatter.ISO_INSTANT)

        // "$top" is escaped so Kotlin does not read it as a string template. Later pages replace
        // this URL with the server's nextLink.
        var url: String? =
            mailCalendarApiRoot("https://graph.microsoft.com/") + "v1.0/me/calendar/calendarView?" +
                "startDateTime=" + URLEncoder.encode(startParam, Charsets.UTF_8.name()) +
                "&endDateTime=" + URLEncoder.encode(endParam, Charsets.UTF_8.name()) +
                "&\$top=250"

        while (url != null) {
            val attemptCount = 3
            var lastErr: IOException? = null
            var code = 0
            var body: String? = null
            // Only IOExceptions are retried, waiting 500 ms and then 1000 ms between the three
            // attempts. A non-2xx response returns normally and is not retried.
            for (attempt in 0 until attemptCount) {
                // The Prefer header asks Graph to return start and end times in the device zone.
                // Those strings then carry no offset and are parsed by the fallback in
                // millisFromGraphDateTime.
                val req = Request.Builder()
                    .url(url!!)
                    .get()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Prefer", "outlook.timezone=\"${ZoneId.systemDefault().id}\"")
                    .build()
                // Cleared at the start of each attempt, so a success after an earlier failure is
                // not reported as a network error.
                lastErr = null
                try {
                    outlookGraphHttpClient.newCall(req).execute().use { resp ->
                        code = resp.code
                        body = resp.body?.string()
                    }
                } catch (e: IOException) {
                    lastErr = e
                }
                if (lastErr == null) break
                if (attempt < attemptCount - 1) {
                    delay(500L * (attempt + 1))
                }
            }
            // Both network failure and a bad status break out with url still non-null. That keeps
            // outlookFetchOk false, so no deletion happens.
            if (lastErr != null) {
                Timber.tag(TAG).e(lastErr, "%s", "❌ Outlook 拉取网络失败: ${lastErr.message}")
                break
            }
            if (code !in 200..299 || body == null) {
                Timber.tag(TAG).e("❌ Outlook 拉取失败: $code $body")
                break
            }
            val json = JSONObject(body!!)
            val arr = json.optJSONArray("value") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val evId = o.optString("id", "")
                if (evId.isEmpty()) continue
                // As on the Google path, the id is kept before the locally-edited check so edited
                // rows survive the deletion pass.
                outlookKeptServerIds.add(evId)
                val uid = "o|$evId"
                if (isCloudImportLocallyEdited(context, uid)) continue

                val title = o.optString("subject", "")
                val desc = outlookGraphBodyToPlainText(o.optJSONObject("body"))
                val allDay = o.optBoolean("isAllDay", false)
                val startObj = o.optJSONObject("start") ?: continue
                val endObj = o.optJSONObject("end") ?: continue
                // Events whose times cannot be parsed are skipped but remain in
                // outlookKeptServerIds.
                val range = graphEventToLocalMillis(startObj, endObj, allDay) ?: continue
                val serverModified = o.optString("lastModifiedDateTime", "").trim().takeIf { it.isNotEmpty() }
                val reminderMinutes = parseOutlookGraphReminderMinutes(o)

                val ok = if (addIfMissingOnly) {
                    ensureImportedCalendarEventIfMissing(
                        context, calendarId,
                        uid, title, desc,
                        range.first, range.second, range.third,
                        serverModified,
                        reminderMinutes
                    )
                } else {
                    upsertImportedCalendarEvent(
                        context, calendarId,
                        uid, title, desc,
                        range.first, range.second, range.third,
                        serverModified,
                        reminderMinutes
                    )
                }
                if (ok) {
                    imported++
                }
            }
            // Paging stops when the response has no "@odata.nextLink"; otherwise that absolute URL
            // is fetched next.
            url = if (json.has("@odata.nextLink")) json.getString("@odata.nextLink") else null
        }
        Timber.tag(TAG).d("✅ Outlook 日历拉取完成，写入/更新 $imported 条")
        // Only a fully paged fetch may drive deletion of local imports missing on the server
        outlookFetchOk = url == null
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "%s", "❌ Outlook 日历拉取失败: ${e.message}")
    }
    // Deletion applies only to "o|" rows and needs full mode, a fully paged fetch and a resolved
    // calendar id.
    if (!addIfMissingOnly && outlookFetchOk && syncLocalToken != null) {
        val removed = deleteLocalImportsMissingOnServer(
            context,
            "o|",
            syncLocalToken,
            rangeStart,
            rangeEnd,
            outlookKeptServerIds
        )
        if (removed > 0) {
            Timber.tag(TAG).d("Outlook：已按云端删除同步移除本地 $removed 条")
        }
    }
    imported
}

/**
 * 将 Microsoft Graph 事件 `body` 转为纯文本。
 * `contentType` 为 html 时从 HTML 提取文字。
 */
private fun outlookGraphBodyToPlainText(body: JSONObject?): String {
    if (body == null) return ""
    val content = body.optString("content", "")
    if (content.isBlank()) return ""
    // A missing contentType is treated as text. Only "html", in any case, goes through HtmlCompat.
    val contentType = body.optString("contentType", "text").trim().lowercase()
    val plain = when (contentType) {
        "html" -> {
            try {
                HtmlCompat.fromHtml(
                    content,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                ).toString()
            } catch (e: Exception) {
                Timber.tag(TAG).w("Outlook body HTML 转纯文本失败: ${e.message}")
                // If HTML parsing throws, the raw markup is kept as the description rather than
                // being dropped.
                content
            }
        }
        else -> content
    }
    // Non-breaking spaces from HTML become plain spaces, so the trailing-space trim below can
    // remove them.
    val normalizedNbsp = plain.replace('\u00A0', ' ')
    val lines = normalizedNbsp.lines().map { it.trimEnd() }
    // Lines are right-trimmed, and runs of three or more newlines collapse to one blank line. For
    // example, "a  \n\n\n\nb" becomes "a\n\nb".
    return lines.joinToString("\n")
        .trim()
        .replace(Regex("\n{3,}"), "\n\n")
}

/**
 * Returns the leading YYYY-MM-DD of dateTime, falling back to date, or an empty string when
 * neither has 10 characters.
 */
private fun graphDateOrDateTimeDay(obj: JSONObject): String {
    var dt = obj.optString("dateTime", "").trim()
    if (dt.length >= 10) return dt.substring(0, 10)
    dt = obj.optString("date", "").trim()
    if (dt.length >= 10) return dt.substring(0, 10)
    return ""
}

/**
 * 解析 Graph 的 `start`/`end` 为毫秒时间戳（全天事件按 UTC 零点）。
 * @return `Triple(begin, end, allDay)` 或 null
 */
private fun graphEventToLocalMillis(
    startObj: JSONObject,
    endObj: JSONObject,
    isAllDay: Boolean
): Triple<Long, Long, Boolean>? = try {
    // All-day events become UTC-midnight bounds, and a missing or short end defaults to one day
    // after the start. Any parse exception yields null, so the caller skips the event.
    if (isAllDay) {
        val s0 = graphDateOrDateTimeDay(startObj)
        val e0 = graphDateOrDateTimeDay(endObj)
        if (s0.length < 10) null
        else {
            val startD = LocalDate.parse(s0)
            val endD = if (e0.length >= 10) LocalDate.parse(e0) else startD.plusDays(1)
            val st = startD.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            val en = endD.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            Triple(st, en, true)
        }
    } else {
        // A missing "dateTime" makes getString throw. The catch below turns that into null.
        val st = millisFromGraphDateTime(startObj)
        val en = millisFromGraphDateTime(endObj)
        Triple(st, en, false)
    }
} catch (e: Exception) {
    Timber.tag(TAG).w("解析 Graph 时间失败: ${e.message}")
    null
}

private fun millisFromGraphDateTime(obj: JSONObject): Long {
    // Graph strings such as "YYYY-MM-DDThh:mm:ss.fffffff" have no offset, so the first parse fails
    // and the fallback applies.
    val raw = obj.getString("dateTime").trim()
    val tz = obj.optString("timeZone", "UTC")
    // The timeZone value defaults to UTC when missing, and any name ZoneId cannot resolve also
    // falls back to UTC.
    val zone: ZoneId = runCatching { ZoneId.of(tz) }.getOrElse { ZoneOffset.UTC }
    try {
        // Strings that include an offset are used as-is, and the timeZone field is ignored for
        // them. The fallback removes any fractional part and turns a space separator into "T"
        // before applying the zone.
        return OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            .toInstant()
            .toEpochMilli()
    } catch (_: Exception) {
        // no zone in string: treat as wall time in given zone
        return LocalDateTime.parse(
            raw.substringBefore(".").replace(" ", "T"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME
        ).atZone(zone).toInstant().toEpochMilli()
    }
}
