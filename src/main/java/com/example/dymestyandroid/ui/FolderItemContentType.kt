package com.example.dymestyandroid.ui

/**
 * 同 [FolderItemKey]：按下标取出 [items] 中的元素，交给 [contentType] 计算列表项的 content type。
 */
class FolderItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    /**
     * Same index rule as FolderItemKey: an out-of-range p1 throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
