/*
 * Holds a table's header cells and body rows. columnCount is the widest of the header and all body
 * rows, or 0 when all are empty.
 */
package com.example.dymestyandroid.ui.markdown

import org.commonmark.ext.gfm.tables.TableCell

internal data class MarkdownTableData(
  val headerCells: List<TableCell>,
  val bodyRows: List<List<TableCell>>,
) {
  val columnCount: Int
    get() = maxOf(headerCells.size, bodyRows.maxOfOrNull { row -> row.size } ?: 0)
}
