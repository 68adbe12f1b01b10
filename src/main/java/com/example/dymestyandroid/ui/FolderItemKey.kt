package com.example.dymestyandroid.ui

/**
 * 按下标取出 [items] 中的元素，交给 [key] 计算列表项的 key。
 */
class FolderItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of producing a key.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
