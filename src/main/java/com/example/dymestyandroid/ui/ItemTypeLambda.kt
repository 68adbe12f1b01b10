/*
 * Gives the grid a content type of null for every index, so all cards share one type.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.Template

/**
 * 模板网格 itemsIndexed 的 contentType 回调：按下标访问列表，类型恒为 null。
 */
internal class ItemTypeLambda(
    private val items: List<Template>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // An index outside items still throws here.
        items[p1]
        return null
    }
}
