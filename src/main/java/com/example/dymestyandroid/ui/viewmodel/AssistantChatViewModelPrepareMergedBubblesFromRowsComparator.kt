/*
 * Orders message rows by ascending id, with rows that have no id placed after all the others.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

/** Sort ascending by id. */
private class AssistantChatViewModelPrepareMergedBubblesFromRowsComparator<T> : Comparator<MessageList> {
    override fun compare(o1: MessageList, o2: MessageList): Int {
        // A null id counts as Long.MAX_VALUE, so ids 5, null, 2 sort as 2, 5, null.
        return compareValues(o1.id ?: Long.MAX_VALUE, o2.id ?: Long.MAX_VALUE)
    }
}
