/*
 * Patches partial markdown so it can render while it is still streaming. First, if a backtick
 * fence is left open, a closing fence is appended. Then every prose line gets any missing closing
 * delimiters, and the whole text gets a closing parenthesis for an unfinished link. Both passes
 * track fence state in the same way through parseLeadingBacktickFence, so lines inside fences are
 * never changed. Delimiters are counted per line by parity: an odd count appends one closer at the
 * end of that line.
 */
package com.example.dymestyandroid.ui.markdown

/**
 * Lightweight completion for incomplete markdown during streaming: **, *, __, _, backtick code
 * (inline and fenced), links. Not a replacement for full CommonMark parsing.
 */
internal fun completeIncompleteMarkdown(source: String): String {
  if (source.isEmpty()) return source
  val afterFence = closeUnclosedCodeFenceIfNeeded(source)
  return completeIncompleteInlineMarkdown(afterFence)
}

internal fun closeUnclosedCodeFenceIfNeeded(source: String): String {
  if (source.isEmpty()) return source
  val lines = source.split('\n')
  var insideFence = false
  // Only a placeholder; it is overwritten by the first opener's run length and is read only while
  // a fence is open.
  var expectedFenceLength = 3
  for (line in lines) {
    val fence = parseLeadingBacktickFence(line) ?: continue
    if (!insideFence) {
      insideFence = true
      expectedFenceLength = fence.tickRunLength
    } else {
      // A fence line closes only when nothing but whitespace follows the ticks and its run is at
      // least as long as the opener's. After a four-tick opener, a line of three ticks stays
      // inside, and a line such as three ticks plus "kotlin" is treated as ordinary content.
      val isClosing = fence.remainder.isBlank() && fence.tickRunLength >= expectedFenceLength
      if (isClosing) {
        insideFence = false
      }
    }
  }
  if (!insideFence) return source
  // The closer repeats the opener's length. For example, three ticks plus "kotlin", a newline and
  // "val x" becomes that text plus "\n", three ticks and "\n".
  return source + "\n" + "`".repeat(expectedFenceLength) + "\n"
}

/**
 * Fence lines and lines inside a fence are copied as they are; only prose lines go through
 * completeIncompleteInlineInProse.
 */
internal fun completeIncompleteInlineMarkdown(source: String): String {
  if (source.isEmpty()) return source
  val lines = source.split('\n')
  val result = StringBuilder(source.length + 16)
  var inCodeFence = false
  var expectedFenceLength = 3
  for (index in lines.indices) {
    if (index > 0) result.append('\n')
    val line = lines[index]
    val fence = parseLeadingBacktickFence(line)
    when {
      fence != null && !inCodeFence -> {
        inCodeFence = true
        expectedFenceLength = fence.tickRunLength
        result.append(line)
      }
      fence != null && inCodeFence -> {
        val closes = fence.remainder.isBlank() && fence.tickRunLength >= expectedFenceLength
        if (closes) inCodeFence = false
        result.append(line)
      }
      inCodeFence -> result.append(line)
      else -> result.append(completeIncompleteInlineInProse(line))
    }
  }
  var completed = result.toString()
  // The link check runs over the whole joined text, code lines included, and looks only at the
  // last "](" in it.
  return if (needsLinkCloseParen(completed)) completed + ")" else completed
}

private fun completeIncompleteInlineInProse(line: String): String {
  if (line.isEmpty()) return line
  // Closers are appended in a fixed order: **, __, *, _, backtick. For example, "a **b *c" has one
  // "**" and one lone "*", so it becomes "a **b *c***".
  var suffix = StringBuilder(line)
  val doubleAsterisk = countOccurrencesOutsideInlineCode(line, "**")
  if (doubleAsterisk % 2 == 1) suffix.append("**")

  val doubleUnderscore = countOccurrencesOutsideInlineCode(line, "__")
  if (doubleUnderscore % 2 == 1) suffix.append("__")

  if (countSingleAsteriskOutsideCode(line) % 2 == 1) suffix.append('*')
  if (countSingleUnderscoreOutsideCode(line) % 2 == 1) suffix.append('_')
  if (countInlineBackticks(line) % 2 == 1) suffix.append('`')
  return suffix.toString()
}

/**
 * Counts non-overlapping matches from left to right, so "***" holds one "**". Every backtick
 * toggles the code state whatever the length of its run, and text between toggles is not counted.
 */
private fun countOccurrencesOutsideInlineCode(text: String, delimiter: String): Int {
  if (delimiter.isEmpty()) return 0
  var count = 0
  var index = 0
  var insideCode = false
  while (index < text.length) {
    if (text[index] == '`') {
      insideCode = !insideCode
      index += 1
      continue
    }
    if (insideCode) {
      index += 1
      continue
    }
    if (text.startsWith(delimiter, index)) {
      count += 1
      index += delimiter.length
    } else {
      index += 1
    }
  }
  return count
}

private fun countSingleAsteriskOutsideCode(text: String): Int {
  var count = 0
  var insideCode = false
  var index = 0
  while (index < text.length) {
    when {
      text[index] == '`' -> insideCode = !insideCode
      insideCode -> Unit
      text[index] == '*' -> {
        // A star that touches another star counts as part of a double, so "**" and "***" add
        // nothing to the single count.
        val preceded = index > 0 && text[index - 1] == '*'
        val followed = index + 1 < text.length && text[index + 1] == '*'
        if (!preceded && !followed) count += 1
      }
    }
    index += 1
  }
  return count
}

private fun countSingleUnderscoreOutsideCode(text: String): Int {
  var count = 0
  var insideCode = false
  var index = 0
  while (index < text.length) {
    when {
      text[index] == '`' -> insideCode = !insideCode
      insideCode -> Unit
      text[index] == '_' -> {
        val preceded = index > 0 && text[index - 1] == '_'
        val followed = index + 1 < text.length && text[index + 1] == '_'
        if (!preceded && !followed) count += 1
      }
    }
    index += 1
  }
  return count
}

/**
 * Only runs of exactly one backtick are counted; runs of two or more are skipped whole, so they
 * never add a closer.
 */
private fun countInlineBackticks(text: String): Int {
  var count = 0
  var index = 0
  while (index < text.length) {
    if (text[index] == '`') {
      var runLength = 0
      while (index < text.length && text[index] == '`') {
        runLength += 1
        index += 1
      }
      if (runLength == 1) count += 1
    } else {
      index += 1
    }
  }
  return count
}

private fun needsLinkCloseParen(text: String): Boolean {
  val openMarker = "]("
  val openIndex = text.lastIndexOf(openMarker)
  if (openIndex < 0) return false
  val afterOpen = text.substring(openIndex + openMarker.length)
  return !afterOpen.contains(')')
}

/**
 * Up to three leading spaces are allowed and a fourth returns null; only spaces count as indent.
 * At least three backticks are required, and remainder keeps everything after the run, including
 * any info string.
 */
internal fun parseLeadingBacktickFence(line: String): BacktickFenceLine? {
  var position = 0
  var indent = 0
  while (position < line.length && line[position] == ' ') {
    indent += 1
    position += 1
    if (indent > 3) return null
  }
  var tickRunLength = 0
  while (position < line.length && line[position] == '`') {
    tickRunLength += 1
    position += 1
  }
  if (tickRunLength < 3) return null
  return BacktickFenceLine(tickRunLength = tickRunLength, remainder = line.substring(position))
}
