/*
 * Runs folder and recording writes for one uid on the IO dispatcher through the DAO.
 * normalizeDefaultFolders merges every folder that isDefaultLike accepts into one row named
 * "Default", moving recordings before it deletes the old rows. insertInitial calls
 * ensureSystemFolders and ensureFolder before it inserts the recording row.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingRepository(private val dao: RecordingDao) {

    /**
     * Example: if "Default" and "Recording" both match, "Default" is kept, and only "Recording"
     * has its recordings moved before it is deleted.
     */
    suspend fun normalizeDefaultFolders(uid: Int) = withContext(Dispatchers.IO) {
        val folders = dao.getAllFolders(uid)
        val aliases = folders.filter { isDefaultLike(it.name) }
        if (aliases.size <= 1) {
            // If only one alternative exists (e.g., Recording), rename it to Default in-place
            val single = aliases.firstOrNull() ?: return@withContext
            if (single.name == "Default") return@withContext
            // If a soft-deleted Default exists, hard-delete it
            val existingDefault = dao.getFolder("Default", uid)
            if (existingDefault != null && existingDefault.isMarkedDeleted()) {
                dao.deleteFolder("Default", uid)
            }
            // Insert the renamed row first, then move its recordings to it, then delete the old row
            dao.insertFolder(single.copy(name = "Default", isDeleted = false))
            // Moving after the insert means a "Default" row already exists before any recording is
            // reassigned to it.
            dao.moveFolder(uid, single.name, "Default")
            dao.deleteFolder(single.name, uid)
            return@withContext
        }
        // Multiple alternates exist (e.g., Default and Recording) -> canonicalize to Default
        // Promote the existing Default as canonical; if missing, take the first alternative as canonical
        val keeper = aliases.firstOrNull { it.name == "Default" } ?: aliases.first()
        // If a soft-deleted Default exists, hard-delete it
        if (keeper.name != "Default") {
            val existingDefault = dao.getFolder("Default", uid)
            if (existingDefault != null && existingDefault.isMarkedDeleted()) {
                dao.deleteFolder("Default", uid)
            }
            // Insert canonical row first
            dao.insertFolder(keeper.copy(name = "Default", isDeleted = false))
        }
        // Reassign all non-canonical folders' recordings to canonical and delete those folders
        aliases.forEach { f ->
            if (f.name != "Default") {
                // When the keeper was renamed, its old name is not "Default", so this loop also
                // moves its recordings and deletes its old row.
                dao.moveFolder(uid, f.name, "Default")
                dao.deleteFolder(f.name, uid)
            }
        }
    }

    suspend fun insertInitial(
        uid: Int,
        folder: String = "Default",
        fileName: String,
        filePath: String,
        language: String,
        skipPostSummaryAutoTitle: Boolean = false
    ): Long = withContext(Dispatchers.IO) {
        // Ensure base default folders exist before first recording creation.
        ensureSystemFolders(uid)
        // Also ensure the explicit target folder exists.
        ensureFolder(uid, folder)
        // fileName fills both date and title, and the Long from insertRecording is returned to the
        // caller.
        dao.insertRecording(
            RecordingEntity(
                uid = uid,
                folder = folder,
                date = fileName,
                local_filePath = filePath,
                language = language,
                title = fileName,
                skipPostSummaryAutoTitle = skipPostSummaryAutoTitle
            )
        )
    }

}
