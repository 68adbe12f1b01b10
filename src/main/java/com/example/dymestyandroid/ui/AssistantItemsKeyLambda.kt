/*
 * Looks up the item at index and returns key(index, item) as its list key.
 */
package com.example.dymestyandroid.ui

/** 键回调：按下标取项后交给 key。 */
class AssistantItemsKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
