/*
 * Returns null for every item and serves as the default contentType.
 */
package com.example.dymestyandroid.ui

/** AI 扁平列表 `items(...)` 的默认 contentType：恒为 null。 */
internal object AiHistorySearchHitsItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
