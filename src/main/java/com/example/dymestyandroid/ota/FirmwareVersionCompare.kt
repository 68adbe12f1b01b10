/*
 * Turns firmware version strings into integer lists and compares them part by part to decide
 * whether a remote build is newer.
 */
package com.example.dymestyandroid.ota

/**
 * 解析固件版本号为整数列表
 *
 * 示例：
 * - "1.2.3" -> [1, 2, 3]
 * - "V1.0.0" -> [1, 0, 0]
 * - "1.0" -> [1, 0]
 *
 * @param raw 原始版本字符串
 * @return 版本号整数列表，空或空白时返回空列表
 */
fun parseFirmwareVersion(raw: String?): List<Int> {
    // Blank input yields an empty list; otherwise non-numeric segments are dropped, so
    // "1.2.3-beta" yields [1, 2, 3].
    if (raw.isNullOrBlank()) return emptyList()
    
    val trimmed = raw.trim()
    // 去掉前导 v（不区分大小写）
    val normalized = if (trimmed.startsWith("v", ignoreCase = true)) {
        trimmed.substring(1)
    } else {
        trimmed
    }
    
    // 按 . - _ 拆分并转为整数，丢弃非数字部分
    return normalized
        .split('.', '-', '_')
        .mapNotNull { segment ->
            segment.toIntOrNull()
        }
}

/**
 * 判断远端版本是否新于本地版本
 *
 * @param remote 远端版本号
 * @param local 本地版本号
 * @return true 表示有新版本可用，false 表示无需更新
 */
fun isRemoteVersionNewer(remote: String?, local: String?): Boolean {
    // An empty list on either side is handled by the two checks below before any comparison.
    val remoteParts = parseFirmwareVersion(remote)
    val localParts = parseFirmwareVersion(local)
    
    // 本地版本无法解析而远端可以解析，认为有新版本
    if (localParts.isEmpty() && remoteParts.isNotEmpty()) return true
    
    // 两者都无法解析，不提示更新
    if (localParts.isEmpty() && remoteParts.isEmpty()) return false
    
    // 按较长的长度比较，不足部分补 0
    val length = maxOf(remoteParts.size, localParts.size)
    
    // Missing parts count as 0, so "1.2" against "1.2.0" is not newer, while "1.10" against "1.9"
    // is, because 10 > 9 numerically.
    for (index in 0 until length) {
        val r = if (index < remoteParts.size) remoteParts[index] else 0
        val l = if (index < localParts.size) localParts[index] else 0
        
        if (r > l) return true
        if (r < l) return false
    }
    
    // 所有位均相等，不是更新
    return false
}
