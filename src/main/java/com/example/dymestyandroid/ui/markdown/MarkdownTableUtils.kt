/*
 * Converts a commonmark table into MarkdownTableData and scans parsed documents for particular
 * node types. extractMarkdownTable walks the head and body sections. It takes the header from the
 * first row of the head and collects every TableRow in the body, skipping children that are not
 * rows or cells. Both document scans use the same breadth-first queue and stop at the first match.
 */
package com.example.dymestyandroid.ui.markdown

import java.util.ArrayDeque

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.HtmlBlock
import org.commonmark.node.Node

internal fun extractMarkdownTable(tableBlock: TableBlock): MarkdownTableData {
  var headerCells: List<TableCell> = emptyList()
  val bodyRows = mutableListOf<List<TableCell>>()
  var section = tableBlock.firstChild
  while (section != null) {
    when (section) {
      is TableHead -> headerCells = collectTableRowCells(section.firstChild)
      is TableBody -> {
        var row = section.firstChild
        while (row != null) {
          if (row is TableRow) {
            bodyRows.add(collectCellsFromRow(row))
          }
          row = row.next
        }
      }
    }
    section = section.next
  }
  return MarkdownTableData(headerCells = headerCells, bodyRows = bodyRows)
}

/**
 * Only the first TableRow is used; the result is an empty list when the head has no row.
 */
private fun collectTableRowCells(firstRowNode: Node?): List<TableCell> {
  var child = firstRowNode
  while (child != null) {
    if (child is TableRow) {
      return collectCellsFromRow(child)
    }
    child = child.next
  }
  return emptyList()
}

private fun collectCellsFromRow(row: TableRow): List<TableCell> {
  val cells = mutableListOf<TableCell>()
  var cell = row.firstChild
  while (cell != null) {
    if (cell is TableCell) {
      cells.add(cell)
    }
    cell = cell.next
  }
  return cells
}

/**
 * Visits nodes breadth-first from root, root included, and returns false only after every node has
 * been checked.
 */
internal fun documentContainsTableBlock(root: Node): Boolean {
  val queue = ArrayDeque<Node>()
  queue.add(root)
  while (queue.isNotEmpty()) {
    val node = queue.removeFirst()
    if (node is TableBlock) return true
    var child = node.firstChild
    while (child != null) {
      queue.add(child)
      child = child.next
    }
  }
  return false
}

internal fun documentNeedsHaliliboFallback(root: Node): Boolean {
  val queue = ArrayDeque<Node>()
  queue.add(root)
  while (queue.isNotEmpty()) {
    val node = queue.removeFirst()
    // Only block-level HtmlBlock nodes trigger this; the check never looks for inline HTML.
    if (node is HtmlBlock) return true
    var child = node.firstChild
    while (child != null) {
      queue.add(child)
      child = child.next
    }
  }
  return false
}
