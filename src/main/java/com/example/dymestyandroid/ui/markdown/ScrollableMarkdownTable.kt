/*
 * Renders a GFM table block as a horizontally scrollable Compose grid with its own scroll
 * indicator underneath. ScrollableMarkdownTable extracts the cells once per block and measures
 * each cell's plain text on a single line to fix a pixel width per column. It then lays out the
 * header and body rows at those widths inside a horizontally scrolling Row. MarkdownTableRow gives
 * every cell box borders through drawCellBorders, splitting the edges so that shared edges are
 * drawn once. MarkdownTableScrollIndicator reads the same ScrollState to place its thumb, and it
 * feeds thumb drags back into that state.
 */
package com.example.dymestyandroid.ui.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.components.common.ScrollDeltaApplicator
import com.example.dymestyandroid.ui.components.common.appScrollbarCornerRadius
import com.example.dymestyandroid.ui.components.common.appScrollbarThickness
import com.example.dymestyandroid.ui.components.common.thumbMetrics
import com.example.dymestyandroid.ui.theme.borderPrimary
import com.example.dymestyandroid.ui.theme.textPrimary
import com.halilibo.richtext.ui.RichTextScope
import com.halilibo.richtext.ui.currentRichTextStyle
import com.halilibo.richtext.ui.resolveDefaults
import com.halilibo.richtext.ui.string.Text

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell

import kotlin.math.roundToInt

/**
 * Lower bound for every column; it is applied before any measuring, so empty or short columns
 * still get this width.
 */
private val MinColumnWidth = 72.dp
private val TableBottomPadding = 10.dp
/**
 * Stroke width for every cell edge; the content width also reserves this much per column plus one
 * more.
 */
private val TableBorderWidth = 1.5.dp
private val TableBorderColor = Color(0xFFAAAAAA)

/**
 * Builds the measured, scrollable table from a parsed table block; onLink is passed through to
 * each cell's rich text.
 */
@Composable
fun RichTextScope.ScrollableMarkdownTable(
    tableBlock: TableBlock,
    onLink: (String) -> Unit,
) {
    // Extraction reruns only when a different block arrives; a table with no columns renders
    // nothing at all.
    val tableData = remember(tableBlock) { extractMarkdownTable(tableBlock) }
    if (tableData.columnCount == 0) return

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val defaultTextStyle = LocalTextStyle.current
    val richTextStyle =
        currentRichTextStyle.resolveDefaults()
    val tableStyle = richTextStyle.tableStyle!!
    val cellPadding = tableStyle.cellPadding!!
    // Padding is kept in Dp for Modifier.padding, while column sizing below works in whole pixels.
    val cellPaddingDp = with(density) { cellPadding.toDp() }
    val tableBorderPx = with(density) { TableBorderWidth.toPx() }
    // Style border color first, then a faded text color, then the fixed fallback.
    val tableBorderColor =
        when {
            tableStyle.borderColor != Color.Unspecified ->
                tableStyle.borderColor!!
            // The text color is faded to 35% alpha so the grid stays lighter than the cell text.
            defaultTextStyle.color != Color.Unspecified -> defaultTextStyle.color.copy(alpha = 0.35f)
            else -> TableBorderColor
        }
    // The header style is merged over the default text style; without a table header style it
    // falls back to normal weight, so headers look like body text.
    val headerTextStyle = defaultTextStyle.merge(
        tableStyle.headerTextStyle ?: TextStyle(fontWeight = FontWeight.Normal)
    )

    // Padding for both sides, rounded to whole pixels so it can be added to integer text widths;
    // for example, 8dp at density 2.5 becomes 16dp, which is 40px.
    val horizontalPaddingPx = with(density) {
        (cellPaddingDp.value * 2).dp.toPx().roundToInt()
    }
    val minWidthPx = with(density) { MinColumnWidth.toPx().roundToInt() }

    // Each column is as wide as its widest single-line cell text plus padding, never below the minimum.
    val columnWidths =
        remember(
            tableData,
            defaultTextStyle,
            headerTextStyle,
            horizontalPaddingPx,
            minWidthPx
        ) {
            // Grows one column's width from one cell. A null cell, from a row shorter than the
            // column count, or empty text leaves the width unchanged. Measuring with softWrap off
            // and one line gives the unwrapped width. For example, a 100px text plus 40px of
            // padding is 140px, which loses to a 180px minimum.
            fun TableCell?.measureInto(
                columnIndex: Int,
                widths: IntArray,
                isHeader: Boolean,
            ) {
                if (this == null) return
                val text = extractPlainTextFromTableCell(this)
                if (text.isEmpty()) return
                val style = if (isHeader) headerTextStyle else defaultTextStyle
                val textWidth = textMeasurer.measure(
                    text = text,
                    style = style,
                    softWrap = false,
                    maxLines = 1,
                ).size.width
                widths[columnIndex] = maxOf(widths[columnIndex], textWidth + horizontalPaddingPx)
            }

            // Each column starts at the minimum and is then widened by its header cell and by
            // every body row; getOrNull tolerates ragged rows.
            IntArray(tableData.columnCount).also { widths ->
                for (columnIndex in widths.indices) {
                    widths[columnIndex] = minWidthPx
                    tableData.headerCells.getOrNull(columnIndex).measureInto(columnIndex, widths, true)
                    for (row in tableData.bodyRows) {
                        row.getOrNull(columnIndex).measureInto(columnIndex, widths, false)
                    }
                }
            }
        }

    // The total width is the column widths plus one border per column and one for the leftmost
    // edge. For example, columns of 180, 200 and 150px with a 3px border give 530 + 4×3 = 542px.
    val tableContentWidth = with(density) {
        (columnWidths.sum() + (columnWidths.size + 1) * tableBorderPx).toDp()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = TableBottomPadding),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // horizontalScroll lets the fixed-width Column grow wider than the screen; the same
            // scrollState drives the indicator below.
            Row(
                modifier = Modifier.horizontalScroll(scrollState),
            ) {
                Column(
                    modifier = Modifier.width(tableContentWidth),
                ) {
                    // The header row draws the top edge. When there is no header, the first body
                    // row draws it instead, so the top edge is never drawn twice.
                    if (tableData.headerCells.isNotEmpty()) {
                        MarkdownTableRow(
                            cells = tableData.headerCells,
                            columnWidthsPx = columnWidths,
                            cellPadding = cellPaddingDp,
                            density = density,
                            onLink = onLink,
                            header = true,
                            headerTextStyle = headerTextStyle,
                            borderColor = tableBorderColor,
                            borderStrokePx = tableBorderPx,
                            drawTopBorder = true,
                        )
                    }
                    tableData.bodyRows.forEachIndexed { index, row ->
                        MarkdownTableRow(
                            cells = row,
                            columnWidthsPx = columnWidths,
                            cellPadding = cellPaddingDp,
                            density = density,
                            onLink = onLink,
                            header = false,
                            headerTextStyle = headerTextStyle,
                            borderColor = tableBorderColor,
                            borderStrokePx = tableBorderPx,
                            drawTopBorder = tableData.headerCells.isEmpty() && index == 0,
                        )
                    }
                }
            }
        }
        // The indicator sits under the table and removes itself when the content does not
        // overflow.
        MarkdownTableScrollIndicator(
            scrollState = scrollState,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Lays out one Box per measured column, not one per cell. Rows with fewer cells still get empty
 * bordered boxes, and cells beyond the column count are never shown. Borders are drawn before the
 * padding is applied, so they follow the outer cell edges.
 */
@Composable
private fun RichTextScope.MarkdownTableRow(
    cells: List<TableCell>,
    columnWidthsPx: IntArray,
    cellPadding: Dp,
    density: Density,
    onLink: (String) -> Unit,
    header: Boolean,
    headerTextStyle: TextStyle,
    borderColor: Color,
    borderStrokePx: Float,
    drawTopBorder: Boolean,
) {
    Row(
        modifier = Modifier,
    ) {
        columnWidthsPx.forEachIndexed { columnIndex, columnWidthPx ->
            val cell = cells.getOrNull(columnIndex)
            val widthDp = with(density) { columnWidthPx.toDp() }
            Box(
                modifier = Modifier
                    .width(widthDp)
                    .drawCellBorders(
                        borderColor = borderColor,
                        borderStroke = borderStrokePx,
                        drawLeft = columnIndex == 0,
                        drawTop = drawTopBorder,
                        drawRight = true,
                        drawBottom = true,
                    )
                    .padding(cellPadding),
            ) {
                if (cell != null) {
                    // The cell's rich text is rebuilt only when the cell or the link handler
                    // changes.
                    val richText = remember(cell, onLink) {
                        buildTableCellRichText(cell, onLink)
                    }
                    // The header text style is provided around Text so the rendered header matches
                    // the style its column was measured with.
                    if (header) {
                        ProvideTextStyle(headerTextStyle) {
                            Text(richText)
                        }
                    } else {
                        Text(richText)
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded track with a thumb whose size and position follow the scroll state, and scrolls
 * the table when the thumb is dragged.
 */
@Composable
private fun MarkdownTableScrollIndicator(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // With nothing to scroll, the indicator draws nothing and takes no space.
    if (scrollState.maxValue <= 0) return

    val density = LocalDensity.current
    val scrollValue = scrollState.value
    val scrollMax = scrollState.maxValue.toFloat()
    // One applicator is kept per scroll state; every drag delta goes through it.
    val scrollDeltaApplicator = remember(scrollState) {
        ScrollDeltaApplicator(scrollState)
    }

    // BoxWithConstraints supplies the track width that the thumb metrics are computed from.
    BoxWithConstraints(
        modifier = modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .height(appScrollbarThickness)
            .pointerInput(scrollState) {
                // Dragging the thumb scrolls the table proportionally.
                detectHorizontalDragGestures { change, dragAmount ->
                    change.consume()
                    // The size and max value are read fresh inside the handler because
                    // pointerInput restarts only when scrollState changes. A zero-width track or
                    // no overflow ignores the drag.
                    val trackWidthPx = size.width.toFloat()
                    val maxPx = scrollState.maxValue.toFloat()
                    if (maxPx <= 0f || trackWidthPx <= 0f) return@detectHorizontalDragGestures
                    val metrics = thumbMetrics(trackWidthPx, maxPx)
                    // Thumb movement in pixels is scaled into content scroll pixels, so dragging
                    // across the whole track covers the whole scroll range.
                    scrollDeltaApplicator.apply(
                        dragAmount * metrics.scrollPerThumbPx(maxPx),
                    )
                }
            },
    ) {
        // The thumb length and offset come from the track width together with the current scroll
        // value and maximum, and they are recomputed on every recomposition as the value changes.
        val trackWidthPx = constraints.maxWidth.toFloat()
        val metrics = thumbMetrics(trackWidthPx, scrollMax)
        val thumbOffsetPx = metrics.thumbOffset(scrollValue.toFloat(), scrollMax)

        // Full-width track that the thumb slides along.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = borderPrimary,
                    shape = RoundedCornerShape(appScrollbarCornerRadius),
                ),
        )

        // The thumb is shifted only along x; its height fills the track.
        Box(
            modifier = Modifier
                .width(with(density) { metrics.thumbLength.toDp() })
                .fillMaxHeight()
                .offset(
                    x = with(density) { thumbOffsetPx.toDp() },
                    y = 0.dp,
                )
                .background(
                    color = textPrimary.copy(alpha = 0.35f),
                    shape = RoundedCornerShape(appScrollbarCornerRadius),
                ),
        )
    }
}

/**
 * Draws the chosen cell edges behind the content. Because drawLine centres its stroke on the line,
 * half of each edge spills past the box, and the right and bottom edges therefore overlap the
 * neighbouring cells.
 */
private fun Modifier.drawCellBorders(
    borderColor: Color,
    borderStroke: Float,
    drawLeft: Boolean,
    drawTop: Boolean,
    drawRight: Boolean,
    drawBottom: Boolean,
): Modifier = drawBehind {
    if (drawLeft) {
        drawLine(
            color = borderColor,
            start = Offset(0f, 0f),
            end = Offset(0f, size.height),
            strokeWidth = borderStroke,
        )
    }
    // The top edge is optional so that stacked rows do not draw the line between them twice.
    if (drawTop) {
        drawLine(
            color = borderColor,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = borderStroke,
        )
    }
    // Every cell draws its right edge, which also serves as the left edge of the next column.
    if (drawRight) {
        drawLine(
            color = borderColor,
            start = Offset(size.width, 0f),
            end = Offset(size.width, size.height),
            strokeWidth = borderStroke,
        )
    }
    if (drawBottom) {
        drawLine(
            color = borderColor,
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height),
            strokeWidth = borderStroke,
        )
    }
}
