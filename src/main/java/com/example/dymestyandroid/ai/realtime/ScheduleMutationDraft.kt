/*
 * Builds, selects, applies and serializes schedule update or delete drafts.
 * parseScheduleMutationDraft turns a loosely typed parameter map into a draft in PENDING_PICK
 * status. It relies on the private converters at the end, which accept JSON objects, maps, strings
 * and numbers alike. selectionKey identifies items for selectedItemKeys, which selectedItems,
 * selectedItem and withChangesApplied read. encodeScheduleMutationDraft and
 * decodeScheduleMutationDraft convert a draft to and from a JSON string and fill in scope and
 * status defaults when reading.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * serverScope is the scope as received and resolvedScope is the one acted on. The parse and decode
 * functions set resolvedScope to OCCURRENCE when they derive it from a CLIENT_CHOICE serverScope.
 */
data class ScheduleMutationDraft(
    val draftId: String = UUID.randomUUID().toString(),
    val action: ScheduleMutationAction,
    val idempotencyKey: String,
    val workflowId: String?,
    val claimToken: String?,
    val serverScope: ScheduleMutationScope,
    val resolvedScope: ScheduleMutationScope = ScheduleMutationScope.OCCURRENCE,
    val items: List<ScheduleMutationItem>,
    val selectedItemKeys: Set<String> = emptySet(),
    val status: ScheduleMutationStatus,
    val errorMessageRes: Int? = null,
)

// Prefers the occurrence id, then the logical schedule id, then title and start time.
internal fun ScheduleMutationItem.selectionKey(): String =
    occurrenceId?.takeIf { it.isNotBlank() }
        ?: logicalScheduleId?.let { "id:$it" }
        ?: "anon:${title.orEmpty()}:${startTime.orEmpty()}"

/**
 * With nothing selected this returns an empty list, not all items. Otherwise it returns, in item
 * order, every item whose selectionKey is in the set, including several items that share one key.
 */
internal fun ScheduleMutationDraft.selectedItems(): List<ScheduleMutationItem> {
    if (selectedItemKeys.isEmpty()) return emptyList()
    return items.filter { selectedItemKeys.contains(it.selectionKey()) }
}

/**
 * Falls back to the only item when the selection does not name exactly one item. For example, two
 * selected items out of three gives null, while an empty selection over a single item returns that
 * item.
 */
internal fun ScheduleMutationDraft.selectedItem(): ScheduleMutationItem? =
    selectedItems().singleOrNull() ?: items.singleOrNull()

/**
 * Only UPDATE drafts with a selection are changed. For each selected item that has changes, any
 * non-null title, start, end or timezone replaces the item's value, and the item's changes are
 * then set to null. Unselected items are returned unchanged.
 */
internal fun ScheduleMutationDraft.withChangesApplied(): ScheduleMutationDraft {
    if (action != ScheduleMutationAction.UPDATE || selectedItemKeys.isEmpty()) return this
    return copy(
        items = items.map { item ->
            val changes = item.changes
            if (!selectedItemKeys.contains(item.selectionKey()) || changes == null) {
                item
            } else {
                item.copy(
                    title = changes.title ?: item.title,
                    startTime = changes.startTime ?: item.startTime,
                    endTime = changes.endTime ?: item.endTime,
                    timezone = changes.timezone ?: item.timezone,
                    changes = null
                )
            }
        }
    )
}

/**
 * Passing null to put leaves that key out of the object, and decode reads the missing key back as
 * null through optString.
 */
internal fun encodeScheduleMutationDraft(draft: ScheduleMutationDraft): String {
    val items = JSONArray()
    draft.items.forEach { item ->
        val itemJson = JSONObject()
            .put("logicalScheduleId", item.logicalScheduleId)
            .put("occurrenceId", item.occurrenceId)
            .put("title", item.title)
            .put("content", item.content)
            .put("startTime", item.startTime)
            .put("endTime", item.endTime)
            .put("timezone", item.timezone)
            .put("sourceType", item.sourceType)
        // Only non-null change fields are written. A clear flag is written as an empty location or
        // notes string, which parseChanges reads back as clearLocation or clearNotes.
        item.changes?.let { changes ->
            val changesJson = JSONObject().apply {
                changes.title?.let { put("title", it) }
                changes.startTime?.let { put("startTime", it) }
                changes.endTime?.let { put("endTime", it) }
                changes.timezone?.let { put("timezone", it) }
                if (changes.clearLocation) put("location", "") else changes.location?.let { put("location", it) }
                if (changes.clearNotes) put("notes", "") else changes.notes?.let { put("notes", it) }
                changes.reminderEnabled?.let { put("reminderEnabled", it) }
                changes.reminderMinutesBefore?.let { put("reminderMinutesBefore", it) }
                changes.reminderTime?.let { put("reminderTime", it) }
            }
            // A change set with no fields is left out, so decoding yields changes = null for that
            // item.
            if (changesJson.length() > 0) {
                itemJson.put("changes", changesJson)
            }
        }
        items.put(itemJson)
    }
    val selected = JSONArray().also { arr -> draft.selectedItemKeys.forEach { arr.put(it) } }
    // action is stored in lowercase to match the "update" and "delete" cases in decode; scopes and
    // status are stored by enum name.
    return JSONObject()
        .put("draftId", draft.draftId)
        .put("action", draft.action.name.lowercase())
        .put("idempotencyKey", draft.idempotencyKey)
        .put("workflowId", draft.workflowId)
        .put("claimToken", draft.claimToken)
        .put("serverScope", draft.serverScope.name)
        .put("resolvedScope", draft.resolvedScope.name)
        .put("items", items)
        .put("selectedItemKeys", selected)
        .put("status", draft.status.name)
        .toString()
}

internal fun decodeScheduleMutationDraft(json: String): ScheduleMutationDraft? {
    val trimmed = json.trim()
    if (trimmed.isEmpty()) return null
    // Returns null for an unknown action, a missing items array, no usable item objects or a
    // missing idempotencyKey. It also returns null when parsing throws, because runCatching
    // catches the exception.
    return runCatching {
        val root = JSONObject(trimmed)
        val action = when (root.optString("action").trim().lowercase()) {
            "update" -> ScheduleMutationAction.UPDATE
            "delete" -> ScheduleMutationAction.DELETE
            else -> return@runCatching null
        }
        // Array entries that are not objects are dropped, and changes are kept only for UPDATE
        // drafts.
        val items = jsonArrayToMaps(root.optJSONArray("items") ?: return@runCatching null).map { item ->
            ScheduleMutationItem(
                logicalScheduleId = item["logicalScheduleId"].longOrNullMutation(),
                occurrenceId = item["occurrenceId"].stringOrNullMutation(),
                title = item["title"].stringOrNullMutation(),
                content = item["content"].stringOrNullMutation(),
                startTime = item["startTime"].stringOrNullMutation(),
                endTime = item["endTime"].stringOrNullMutation(),
                timezone = item["timezone"].stringOrNullMutation(),
                sourceType = item["sourceType"].stringOrNullMutation(),
                changes = if (action == ScheduleMutationAction.UPDATE) item["changes"]?.parseChanges() else null
            )
        }
        if (items.isEmpty()) return@runCatching null
        val selectedArray = root.optJSONArray("selectedItemKeys")
        val selected = buildSet {
            if (selectedArray != null) {
                for (index in 0 until selectedArray.length()) {
                    selectedArray.optString(index).takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        }
        // A missing or unrecognized status decodes as UPDATED.
        val storedStatus = runCatching {
            ScheduleMutationStatus.valueOf(root.getString("status"))
        }.getOrDefault(ScheduleMutationStatus.UPDATED)
        // parseScope lowercases its input, so a stored enum name such as SERIES maps back to the
        // same scope; anything else becomes OCCURRENCE.
        val serverScope = parseScope(root.optString("serverScope").takeIf { it.isNotEmpty() })
        // A stored resolvedScope that names a valid enum value wins. Otherwise it is derived from
        // serverScope, with CLIENT_CHOICE turned into OCCURRENCE.
        val resolvedScope = root.optString("resolvedScope").takeIf { it.isNotEmpty() }
            ?.let { value -> runCatching { ScheduleMutationScope.valueOf(value) }.getOrNull() }
            ?: if (serverScope == ScheduleMutationScope.CLIENT_CHOICE) {
                ScheduleMutationScope.OCCURRENCE
            } else {
                serverScope
            }
        // A draft stored without a draftId gets a fresh random UUID, so its id differs on each
        // decode.
        ScheduleMutationDraft(
            draftId = root.optString("draftId").takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString(),
            action = action,
            idempotencyKey = root.optString("idempotencyKey").takeIf { it.isNotEmpty() } ?: return@runCatching null,
            workflowId = root.optString("workflowId").takeIf { it.isNotEmpty() },
            claimToken = root.optString("claimToken").takeIf { it.isNotEmpty() },
            serverScope = serverScope,
            resolvedScope = resolvedScope,
            items = items,
            selectedItemKeys = selected,
            status = storedStatus
        )
    }.getOrNull()
}

/**
 * Returns null for an action other than update or delete, items that are missing, unparseable or
 * empty, or an UPDATE in which no item carries a change. It also returns null when neither
 * idempotencyKey nor workflowId is present.
 */
internal fun parseScheduleMutationDraft(
    action: String,
    params: Map<String, Any?>
): ScheduleMutationDraft? {
    val mutationAction = when (action.trim().lowercase()) {
        "update" -> ScheduleMutationAction.UPDATE
        "delete" -> ScheduleMutationAction.DELETE
        else -> return null
    }
    val rawItems = parseItemMaps(params["items"]) ?: return null
    if (rawItems.isEmpty()) return null
    val items = rawItems.map { item ->
        ScheduleMutationItem(
            logicalScheduleId = item["logicalScheduleId"].longOrNullMutation(),
            occurrenceId = item["occurrenceId"].stringOrNullMutation(),
            title = item["title"].stringOrNullMutation(),
            content = item["content"].stringOrNullMutation(),
            startTime = item["startTime"].stringOrNullMutation(),
            endTime = item["endTime"].stringOrNullMutation(),
            timezone = item["timezone"].stringOrNullMutation(),
            sourceType = item["sourceType"].stringOrNullMutation(),
            changes = if (mutationAction == ScheduleMutationAction.UPDATE) item["changes"]?.parseChanges() else null
        )
    }
    // For example, an update whose only item has changes {"title": "  "} is rejected, because the
    // blank title parses to null and no clear flag is set.
    if (mutationAction == ScheduleMutationAction.UPDATE && items.all { it.changes?.hasAnyChange() != true }) {
        return null
    }
    // workflowId serves as the idempotency key when none is given, and it is still stored as
    // workflowId too.
    val idempotencyKey = params["idempotencyKey"].stringOrNullMutation()
        ?: params["workflowId"].stringOrNullMutation()
        ?: return null
    val rawScope = parseScope(params["scope"].stringOrNullMutation())
    val serverScope = rawScope
    // serverScope keeps CLIENT_CHOICE, while resolvedScope starts at OCCURRENCE.
    val resolvedScope = if (rawScope == ScheduleMutationScope.CLIENT_CHOICE) {
        ScheduleMutationScope.OCCURRENCE
    } else {
        rawScope
    }
    // A single item is preselected; with several items the selection starts empty.
    val autoSelected = if (items.size == 1) setOf(items.first().selectionKey()) else emptySet()
    return ScheduleMutationDraft(
        action = mutationAction,
        idempotencyKey = idempotencyKey,
        workflowId = params["workflowId"].stringOrNullMutation(),
        claimToken = params["claimToken"].stringOrNullMutation(),
        serverScope = serverScope,
        resolvedScope = resolvedScope,
        items = items,
        selectedItemKeys = autoSelected,
        status = ScheduleMutationStatus.PENDING_PICK
    )
}

/**
 * A clear flag counts as a change even when every value field is null.
 */
private fun ScheduleMutationChanges.hasAnyChange(): Boolean =
    title != null ||
        startTime != null ||
        endTime != null ||
        timezone != null ||
        location != null ||
        notes != null ||
        reminderEnabled != null ||
        reminderMinutesBefore != null ||
        reminderTime != null ||
        clearLocation ||
        clearNotes

/**
 * Null, blank or unknown scope text, including "occurrence", becomes OCCURRENCE.
 */
private fun parseScope(raw: String?): ScheduleMutationScope = when (raw?.trim()?.lowercase()) {
    "series" -> ScheduleMutationScope.SERIES
    "client_choice" -> ScheduleMutationScope.CLIENT_CHOICE
    else -> ScheduleMutationScope.OCCURRENCE
}

private fun jsonArrayToMaps(array: JSONArray): List<Map<String, Any?>> {
    return (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.toStringMap()
    }
}

/**
 * Accepts a JSONArray, a list of JSONObjects or maps, or a JSON array string. List entries of any
 * other type are dropped, as are map entries with non-string keys. Any other input type, or a
 * string that fails to parse, gives null, while a parsed array with no objects gives an empty
 * list.
 */
private fun parseItemMaps(rawItems: Any?): List<Map<String, Any?>>? {
    return when (rawItems) {
        is JSONArray -> jsonArrayToMaps(rawItems)
        is List<*> -> rawItems.mapNotNull { item ->
            when (item) {
                is JSONObject -> item.toStringMap()
                is Map<*, *> -> item.entries.mapNotNull { (k, v) ->
                    (k as? String)?.let { key -> key to v }
                }.toMap()
                else -> null
            }
        }
        is String -> runCatching { JSONArray(rawItems.trim()) }.getOrNull()
            ?.let(::jsonArrayToMaps)
        else -> null
    }
}

/**
 * JSON null, an empty map and an unparseable string all yield null.
 */
private fun Any?.parseChanges(): ScheduleMutationChanges? {
    val map = when (this) {
        null, JSONObject.NULL -> return null
        is JSONObject -> toStringMap()
        is Map<*, *> -> entries.mapNotNull { (k, v) ->
            (k as? String)?.let { key -> key to v }
        }.toMap()
        is String -> runCatching { JSONObject(this.trim()) }.getOrNull()?.toStringMap()
            ?: return null
        else -> return null
    }
    if (map.isEmpty()) return null
    // Whether the key is present decides the result. {"location": ""} or a JSON null value sets
    // clearLocation with location null, {"location": "Hall"} sets location, and an absent key sets
    // neither. Location and notes are not trimmed, unlike the other strings.
    val hasLocation = map.containsKey("location")
    val hasNotes = map.containsKey("notes")
    val locationRaw = if (hasLocation) map["location"].stringAllowEmpty() else null
    val notesRaw = if (hasNotes) map["notes"].stringAllowEmpty() else null
    return ScheduleMutationChanges(
        title = map["title"].stringOrNullMutation(),
        startTime = map["startTime"].stringOrNullMutation(),
        endTime = map["endTime"].stringOrNullMutation(),
        timezone = map["timezone"].stringOrNullMutation(),
        location = locationRaw?.takeIf { it.isNotEmpty() },
        notes = notesRaw?.takeIf { it.isNotEmpty() },
        reminderEnabled = map["reminderEnabled"].booleanOrNullMutation(),
        reminderMinutesBefore = map["reminderMinutesBefore"].intOrNullMutation(),
        reminderTime = map["reminderTime"].stringOrNullMutation(),
        clearLocation = hasLocation && locationRaw.isNullOrEmpty(),
        clearNotes = hasNotes && notesRaw.isNullOrEmpty()
    )
}

private fun JSONObject.toStringMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt keeps JSONObject.NULL for null values, and the converters below treat that as null.
        map[key] = opt(key)
    }
    return map
}

private fun Any?.stringOrNullMutation(): String? {
    if (this == null || this == JSONObject.NULL) return null
    // Values that are not strings go through toString, so the number 5 becomes "5";
    // whitespace-only text becomes null.
    return (this as? String ?: toString()).trim().takeIf { it.isNotEmpty() }
}

private fun Any?.stringAllowEmpty(): String {
    if (this == null || this == JSONObject.NULL) return ""
    return this as? String ?: toString()
}

private fun Any?.longOrNullMutation(): Long? {
    if (this == null || this == JSONObject.NULL) return null
    // Numbers are truncated, so 12.9 gives 12. Strings must hold a whole integer, so "12.9" gives
    // null.
    if (this is Number) return toLong()
    return toString().trim().toLongOrNull()
}

private fun Any?.intOrNullMutation(): Int? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Number) return toInt()
    return toString().trim().toIntOrNull()
}

private fun Any?.booleanOrNullMutation(): Boolean? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is Boolean) return this
    // Any number that truncates to a nonzero value is true: 2 gives true, while 0.5 gives false
    // because it truncates to 0.
    if (this is Number) return toInt() != 0
    // Strings are matched without regard to case after trimming, and any other text gives null.
    return when (toString().trim().lowercase()) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
}
