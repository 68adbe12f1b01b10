/*
 * Gives every item a null content type, though indexing still throws for an out-of-range index.
 */
package com.example.dymestyandroid.ui

/** 内容类型回调：取项后恒返回 null。 */
class AssistantItemsContentTypeLambda(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
