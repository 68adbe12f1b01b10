package com.example.dymestyandroid.api

import com.google.gson.annotations.JsonAdapter

/**
 * 增量拉取响应。
 */
data class UserScheduleSyncResp(
    val protocolVersion: Int? = null,
    val capabilities: List<String>? = null,
    val fullResyncRequired: Boolean? = null,
    val items: List<UserScheduleResp>? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val serverSyncTime: String? = null,
    /** true：本批未读至服务器当前最大变更序号，应立刻再拉下一页。 */
    val hasMore: Boolean? = null,
    /** 下一页应带上的变更序号游标。 */
    val nextVersion: Long? = null,
    /** 快照期间锁定的最大变更序号。 */
    val snapshotVersion: Long? = null,
    /** true：快照分页已到达终点。 */
    val snapshotComplete: Boolean? = null,
    /** 下一次拉取应带上的同步时间；与 nextVersion 游标独立。 */
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val nextLastSyncTime: String? = null,
)
