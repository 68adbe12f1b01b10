package com.example.dymestyandroid.data.recordings

/**
 * 同步操作类型
 */
enum class SyncOperationType {
    /**
     * There is no CREATE_FILE. File actions are only updates, deletes and moves.
     */
    CREATE_FOLDER,      // 创建文件夹
    UPDATE_FOLDER,      // 更新文件夹
    DELETE_FOLDER,      // 删除文件夹
    UPDATE_FILE,        // 更新文件
    DELETE_FILE,        // 删除文件
    MOVE_FILE           // 移动文件到新文件夹
}
