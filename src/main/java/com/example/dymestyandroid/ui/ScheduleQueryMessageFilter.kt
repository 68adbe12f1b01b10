/*
 * Filters message lists of any type through caller-supplied predicates: one drops schedule cards
 * outright; the other, when at least one card exists, reduces each run of consecutive non-user
 * messages that contains a card to only its cards.
 */
package com.example.dymestyandroid.ui

/** 筛选非日程卡消息 */
fun <T> List<T>.withoutScheduleCards(isScheduleCard: (T) -> Boolean): List<T> =
    filterNot(isScheduleCard)

/**
 * 列表中存在日程卡消息时，对每段连续的非用户消息：若该段含日程卡，只保留其中的日程卡；否则整段保留。
 * 用户消息始终保留。列表中没有日程卡消息时原样返回。
 */
fun <T> List<T>.withoutAssistantTextWhenScheduleQueryPresent(
    isUser: (T) -> Boolean,
    isScheduleCard: (T) -> Boolean,
): List<T> {
    if (none(isScheduleCard)) return this  // 1:无消息，或无日程卡消息，直接返回
    val out = ArrayList<T>(size)    // 4:创建一个新的列表对桶进行存储
    var i = 0   // 5:i用作循环计数器
    while (i < size) {  // 6:开始遍历整个列表中所有的数据
        val m = this[i] // 7.1:m是当前遍历的元素
        if (isUser(m)) {    // 7:若为用户消息，则直接添加进out列表
            out.add(m)
            i++ // 7.2:添加进out后继续到下一个元素
            continue
        }
        // m现在是一个非用户消息，且确定列表中存在着日程卡消息。
        // 接下来定义一个segment桶，最终放入out列表
        val segmentStart = i    // 8:戳一个开始位置
        var j = i   //9.1:j用于尝试是否达到边界
        while (j < size && !isUser(this[j])) j++    // 9:遍历并find "用户消息"边界

        val segment = subList(segmentStart, j)
        val hasCard = segment.any(isScheduleCard)
        if (hasCard) {  // 10:segment中存在日程卡
            // Example: [user, text, card, text, user, text] becomes [user, card, user, text]; the
            // first run keeps just the card, the second has none and stays whole.
            out.addAll(segment.filter(isScheduleCard)) // 11:只保留segment里的日程卡消息
        } else {    // segment中没有日程卡，就直接把segment添加进去
            out.addAll(segment)
        }
        i = j   // 继续向下一个用户消息进发
    }
    return out  // T:返回out列表
}
