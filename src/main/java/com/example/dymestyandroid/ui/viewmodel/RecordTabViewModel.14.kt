/*
 * Gives the record tab screen its search-type rules and its time parsing. Companion functions
 * choose the allowed search types for each sub-tab and put null and 0 folder ids in one root
 * bucket. Two helpers turn server time text into epoch milliseconds. Private data classes model
 * cloud recordings, sync folder targets and remote history totals.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import timber.log.Timber

class RecordTabViewModel : ViewModel() {
	companion object {
		/**
		 * 翻译历史根层级的「未指定文件夹」：`folderId` 为 null 或 0 时视为同一桶。
		 */
		fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
			folderId == null || folderId == 0L

		/**
		 * 录音子页使用的搜索类型集合。
		 */
		private val RECORDING_SEARCH_TYPES: Set<String> = setOf(
			"全部",
			"数字",
			"中文"
		)

		/**
		 * 翻译历史子页使用的搜索类型集合。
		 */
		private val HISTORY_SEARCH_TYPES: Set<String> = setOf(
			"全部",
			"自动",
			"快捷",
			"标记",
			"收藏"
		)
        
		/**
		 * 依据子 Tab 返回允许的搜索类型集合：`History`（忽略大小写）用翻译历史集合，其余用录音集合。
		 */
		fun allowedSearchTypesForSubTab(subTab: String): Set<String> {
			// The match ignores case, so "history" and "HISTORY" both pick the history set. Any
			// other value, including an empty string, falls back to the recording set.
			return if (subTab.equals("History", ignoreCase = true)) {
				HISTORY_SEARCH_TYPES
			} else {
				RECORDING_SEARCH_TYPES
			}
		}
	}
    
	/**
	 * 解析服务端的时间值，统一为 epoch millis。
	 *
	 * 边界：
	 * - 空字符串或纯空白返回 null；
	 * - 无法解析时返回 null。
	 */
	private fun parseServerTimeToMillis(raw: String?): Long? {
		val s = raw?.trim().orEmpty()
		if (s.isEmpty()) return null
		return try {
			// 时间戳（允许 seconds/millis 两种形式）
			val allDigits = s.all { it.isDigit() }
			// A value of at least 1_000_000_000_000, or exactly 13 digits, is kept as millis.
			// Otherwise it is taken as seconds, so "1700000000" becomes 1700000000000.
			if (allDigits) {
				val v = s.toLong()
				// 粗略判断：13 位 ~ millis；10 位 ~ seconds
				return if (v >= 1_000_000_000_000L || s.length == 13) v else v * 1000L
			}
			// ISO-8601（含时区）
			return Instant.parse(s).toEpochMilli()
		} catch (_: Throwable) {
			// This branch returns null when toLong overflows and when Instant.parse rejects text
			// that has no zone designator.
			null
		}
	}

	/**
	 * 解析 ISO 时间字符串为 epoch millis。
	 *
	 * 兼容性：
	 * - 纯数字字符串按毫秒时间戳处理；
	 * - 含 `T` 的 ISO-8601 字符串按 UTC 解析；
	 * - 其余情况或解析失败返回 null。
	 */
	private fun parseIsoMillis(iso: String?): Long? {
		if (iso.isNullOrBlank()) return null
		try {
			// 如果已经是纯数字毫秒时间戳，直接使用
			if (iso.matches(Regex("\\d+"))) return iso.toLongOrNull()
			// 兼容常见 ISO 格式：2025-01-01T12:00:00Z 或带毫秒/时区
			// 去掉毫秒与时区部分并以 UTC 假定
			if (iso.contains("T")) {
				// 截到第一个 '.'、'+' 或 'Z' 之前
				val main = iso.takeWhile { it != '.' && it != '+' && it != 'Z' }
				// The time is cut at the first '.', '+' or 'Z', so "2025-01-01T12:00:00.500Z"
				// parses as 2025-01-01T12:00:00 and is then read as UTC.
				val ldt = LocalDateTime.parse(main)
				val instant = ldt.atZone(ZoneId.of("UTC")).toInstant()
				return instant.toEpochMilli()
			}
		} catch (e: Exception) {
			Timber.tag("RecordTabViewModel")
				.e(
					e,
					"%s",
					"解析时间失败: iso=$iso"
				)
		}
		// Returns null for text that is not all digits and has no 'T', and after a logged parse
		// failure.
		return null
	}

	/**
	 * Only operationId, fileName and createdAtIso are required. The other fields default to null
	 * or false.
	 */
	private data class CloudItem(
		val operationId: String,
		val fileName: String,
		val createdAtIso: String,
        val userGroupCode: String? = null,

        val groupName: String? = null,
        val summaryLanguage: String? = null,
		val hasSummary: Boolean = false,
		val durationSec: Int? = null
	)

	/**
	 * 录音同步的目标文件夹：展示名称与分组编码。
	 */
	private data class RecordingSyncFolderTarget(
		val name: String,
		val groupCode: String
	)

	/**
	 * 远端翻译历史的汇总：按文件夹计数、无文件夹的记录数以及全部远端记录。
	 */
	private data class TranslationHistoryRemoteAggregate(
		val countByFolderId: Map<Long, Int>,
		val nullFolderCount: Int,
		val allRemoteRecords: List<TranslationHistoryItemDto>
	)
}
