package com.example.dymestyandroid.ui.components.assistant

import kotlin.collections.Grouping

/** Groups folder ids by their own value. */
fun groupFolderIds(folderIds: Iterable<Long>): Grouping<Long, Long> = folderIds.groupingBy { it }
