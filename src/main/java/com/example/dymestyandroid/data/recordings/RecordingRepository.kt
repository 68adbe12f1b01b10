/*
 * Keeps per-user recording folders in the database through the DAO, running every call on the IO
 * dispatcher; ensureSystemFolders creates the default folder, normalizes it, then deletes
 * placeholder rows and reports that count as a Result.
 */
package com.example.dymestyandroid.data.recordings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingRepository(context: Context) {

    private val appContext = context.applicationContext
    private val dao = AppDatabase.get(context).recordingDao()

    companion object {
        const val DEFAULT_FOLDER = "Default"
    }

    /**
     * Trims and ignores case, so " default " matches; a null name yields false.
     */
    private fun isDefaultLike(name: String?): Boolean = name?.trim()?.equals("Default", ignoreCase = true) == true

    suspend fun ensureSystemFolders(uid: Int): Result<Int> = withContext(Dispatchers.IO) {
        ensureFolder(uid, DEFAULT_FOLDER)
        normalizeDefaultFolders(uid)
        // A DAO failure here is captured in the returned Result instead of being thrown to the
        // caller.
        runCatching { dao.deleteLegacyBridgeMergePlaceholders() }
    }

    suspend fun deleteLegacyBridgeMergePlaceholders(): Int = withContext(Dispatchers.IO) {
        dao.deleteLegacyBridgeMergePlaceholders()
    }

    suspend fun ensureFolder(uid: Int, name: String = DEFAULT_FOLDER) = withContext(Dispatchers.IO) {
        // Any spelling of the default folder name is stored under the canonical name
        val storedName = if (isDefaultLike(name)) DEFAULT_FOLDER else name
        val existing = dao.getFolder(storedName, uid)
        // Inserts only when no folder with that name exists for this uid, so repeated calls add no
        // duplicate.
        if (existing == null) {
            dao.insertFolder(FolderEntity(name = storedName, uid = uid))
        }
        if (isDefaultLike(storedName)) normalizeDefaultFolders(uid)
    }

}
