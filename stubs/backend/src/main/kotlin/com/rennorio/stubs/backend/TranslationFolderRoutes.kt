/*
 * Stands in for the app backend's translation folders (/api/v2/translation/folder/...): the
 * signed-in user's folders, paged oldest first, create, rename, remove. A folder holds the
 * translation histories whose folderId is its id (DetailRoutes' TranslationHistoryState); removing a
 * folder removes the histories in it, as the app's own cache does (removeFoldersAndHistoriesInFolders).
 */
package com.rennorio.stubs.backend

/** A translation folder (the app's TranslationFolderDto). */
class TranslationFolder(
    val id: Long,
    val uid: Long,
    var folderName: String,
    val parentId: Long = 0,
    val createdAt: String = Json.now(),
) {
    var updatedAt: String = createdAt

    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "folderCode" to "tf_$id", "folderName" to folderName, "parentId" to parentId,
        "createdAt" to createdAt, "updatedAt" to updatedAt,
    )
}

class TranslationFolderState {
    val folders = linkedMapOf<Long, TranslationFolder>()

    fun of(uid: Long): List<TranslationFolder> = folders.values.filter { it.uid == uid }
}

fun BackendState.translationFolders(): TranslationFolderState = area("translationFolders") { TranslationFolderState() }

internal fun translationFolderRoutes(routes: Routes) {
    fun Call.folder(id: Long?): TranslationFolder? =
        state.translationFolders().folders[id ?: -1L]?.takeIf { it.uid == user.id }

    // TranslationFolderListReq {pageNum, pageSize, parentId?} -> TranslationPageResponse of TranslationFolderDto.
    routes.post("/api/v2/translation/folder/list") { call ->
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        val parent = call.body.long("parentId")
        val all = call.state.translationFolders().of(call.user.id).filter { parent == null || it.parentId == parent }
        Json.ok(linkedMapOf(
            "records" to all.drop((page - 1) * size).take(size).map { it.toJson() },
            "total" to all.size.toLong(), "size" to size, "current" to page,
        ))
    }

    // TranslationFolderCreateReq {folderName, parentId?} -> TranslationFolderDto
    routes.post("/api/v2/translation/folder/create") { call ->
        val name = call.body.need("folderName").trim()
        val f = TranslationFolder(call.state.nextId(), call.user.id, name, call.body.long("parentId") ?: 0)
        call.state.translationFolders().folders[f.id] = f
        Json.ok(f.toJson())
    }

    // TranslationFolderUpdateReq {id, folderName}
    routes.post("/api/v2/translation/folder/update") { call ->
        val f = call.folder(call.body.long("id")) ?: return@post Json.fail(404, "folder not found")
        f.folderName = call.body.need("folderName").trim()
        f.updatedAt = Json.now()
        Json.ok(null)
    }

    // TranslationBatchRemoveReq {ids}: the folders and the histories in them.
    routes.post("/api/v2/translation/folder/remove") { call ->
        val ids = call.body.opt("ids")?.asJsonArray?.map { it.asLong } ?: throw BadRequest("missing ids")
        val gone = ids.mapNotNull { call.folder(it) }.map { it.id }.toSet()
        call.state.translationFolders().folders.keys.removeAll(gone)
        call.state.translationHistories().histories.values.removeIf { it.uid == call.user.id && it.folderId in gone }
        Json.ok(null)
    }
}
