/*
 * Resolves the server id of the signed-in user's folder named Default. It tries local sources
 * first, then the network, and creates the folder only when no lookup finds one. Each successful
 * path writes a folder entry into the disk cache, so later calls can stop at the disk step. Disk
 * reads, prefs reads and network calls run on Dispatchers.IO. A failed or non-200 remote call does
 * not throw; it falls through to the next step, and null comes back only after all steps miss.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslationFolderCreateReq
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 翻译「默认文件夹」bootstrap，按顺序查找服务端 id：
 * 1) 磁盘缓存的文件夹列表中第一个名为 Default（忽略大小写）的文件夹；
 * 2) prefs 中已保存的服务端 id；
 * 3) 远端文件夹列表第一页；
 * 4) 创建名为 Default 的文件夹；
 * 5) 创建失败时再拉一次列表第一页。
 */
object TranslationDefaultFolderBootstrap {

    /**
     * @param appContext 应用 Context
     * @param ownerUid 登录用户 uid；<= 0 时直接返回 null
     * @return 成功得到的文件夹 id；否则 null（未登录、网络失败、业务错误等）
     */
    suspend fun ensureDefaultFolderServerId(appContext: Context, ownerUid: Long): Long? {
        if (ownerUid <= 0L) return null
        // All later storage calls get the application context rather than the context passed in.
        val app = appContext.applicationContext
        val api = ApiProvider.service

        // equals on a nullable String returns false for a null name, so unnamed folders never
        // match, while "default" or "DEFAULT" both match.
        fun isDefaultName(name: String?) = name.equals(DEFAULT_NAME, ignoreCase = true)

        // 1) 磁盘缓存优先
        val fromDisk = withContext(Dispatchers.IO) {
            TranslationListCache.loadDiskFolders(app, ownerUid).orEmpty()
        }
        // If the cache holds several Default-named folders, the first one in cache order wins.
        val defaultFromCache = fromDisk.firstOrNull { isDefaultName(it.folderName) }
        if (defaultFromCache != null) {
            Timber.tag("TranslationFolderDbg").d(
                "bootstrap path=disk_cache uid=$ownerUid -> prefs id=${defaultFromCache.id} (first Default-named in TranslationListCache)",
            )
            withContext(Dispatchers.IO) {
                // Prefs are rewritten from the cached entry, so prefs follow the disk cache
                // whenever the two hold different ids.
                TranslationPrefs.saveTranslationDefaultFolderServerId(app, ownerUid, defaultFromCache.id)
                upsertTranslationFolderInDiskCache(app, ownerUid, defaultFromCache)
            }
            return defaultFromCache.id
        }

        // 2) 已保存服务端 id：不请求接口，只向磁盘缓存回填一条占位项
        val savedOnce = withContext(Dispatchers.IO) {
            TranslationPrefs.getTranslationDefaultFolderServerId(app, ownerUid)
        }
        if (savedOnce != null) {
            Timber.tag("TranslationFolderDbg").d(
                "bootstrap path=prefs_only uid=$ownerUid -> use existing prefs id=$savedOnce (no disk Default row)",
            )
            // Only the id and the name are real here; the other fields are null or 0L. Because the
            // name is Default, the disk step will find this entry by name on the next call.
            val placeholder = TranslationFolderDto(savedOnce, null, DEFAULT_NAME, 0L, null, null)
            upsertTranslationFolderInDiskCache(app, ownerUid, placeholder)
            return savedOnce
        }

        // 3) 远端文件夹列表第一页
        val listedFirst = withContext(Dispatchers.IO) {
            // Only page 1 with 10 records is searched. A Default folder beyond the first ten is
            // not seen, and the code goes on to create one. An exception and a non-200 code both
            // lead to the next step.
            runCatching { handle(api.listTranslationFolders(TranslationFolderListReq(1, 10))) }
                .getOrNull()
        }
        if (listedFirst?.code == 200) {
            val found = listedFirst.data?.records.orEmpty().firstOrNull { isDefaultName(it.folderName) }
            if (found != null) {
                Timber.tag("TranslationFolderDbg").d(
                    "bootstrap path=remote_list_first_page uid=$ownerUid -> prefs id=${found.id} (listTranslationFolders.find first Default)",
                )
                withContext(Dispatchers.IO) {
                    TranslationPrefs.saveTranslationDefaultFolderServerId(app, ownerUid, found.id)
                }
                upsertTranslationFolderInDiskCache(app, ownerUid, found)
                return found.id
            }
        }

        // 4) 创建 Default
        val createdDto: TranslationFolderDto? = withContext(Dispatchers.IO) {
            // takeIf drops any response whose code is not 200. A 200 with null data or a null id
            // also leaves createdId null.
            runCatching { handle(api.createTranslationFolder(TranslationFolderCreateReq(DEFAULT_NAME))) }
                .getOrNull()
        }.takeIf { it?.code == 200 }?.data

        val createdId = createdDto?.id
        if (createdId != null) {
            Timber.tag("TranslationFolderDbg").d(
                "bootstrap path=create_api uid=$ownerUid -> prefs id=$createdId",
            )
            withContext(Dispatchers.IO) {
                TranslationPrefs.saveTranslationDefaultFolderServerId(app, ownerUid, createdId)
            }
            upsertTranslationFolderInDiskCache(app, ownerUid, createdDto)
            return createdId
        }

        // 5) 创建失败时再列一次第一页
        val retry = withContext(Dispatchers.IO) {
            // Same first-page query as the earlier list step, with the same ten-record limit. It
            // runs only after creation has produced no id.
            runCatching { handle(api.listTranslationFolders(TranslationFolderListReq(1, 10))) }
                .getOrNull()
        }
        if (retry?.code == 200) {
            val again = retry.data?.records.orEmpty().firstOrNull { retryDto -> isDefaultName(retryDto.folderName) }
            if (again != null) {
                Timber.tag("TranslationFolderDbg").d(
                    "bootstrap path=remote_list_retry uid=$ownerUid -> prefs id=${again.id}",
                )
                withContext(Dispatchers.IO) {
                    TranslationPrefs.saveTranslationDefaultFolderServerId(app, ownerUid, again.id)
                }
                upsertTranslationFolderInDiskCache(app, ownerUid, again)
                return again.id
            }
        }
        // Reached only when every step has missed: disk cache, prefs, first list, create and
        // second list.
        Timber.tag("TranslationDefaultFolderBootstrap").w(
            "ensureDefaultFolderServerId: 未能创建或解析 Default, uid=$ownerUid",
        )
        return null
    }

    /** Replaces the cached row with the same id, or appends [folder], in uid's disk folder list. */
    private suspend fun upsertTranslationFolderInDiskCache(app: Context, ownerUid: Long, folder: TranslationFolderDto) {
        withContext(Dispatchers.IO) {
            val current = TranslationListCache.loadFolders(app, ownerUid)
            val updated = if (current.any { it.id == folder.id }) {
                current.map { if (it.id == folder.id) folder else it }
            } else {
                current + folder
            }
            TranslationListCache.saveFolders(app, ownerUid, updated)
        }
    }

    private const val DEFAULT_NAME = "Default"
}
