/*
 * Turns a flow of first-visible list indexes into top-month updates by passing each index, the
 * month-start list and the last top month to emitTopMonthChanged.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each first-visible item index to the top-month change handler.
 */
internal class TopMonthCollector(val onTopMonthChanged: (LocalDate) -> Unit,
  val monthStarts: MutableState<List<LocalDate>>,
  val lastTopMonth: MutableState<LocalDate?>) : FlowCollector<Int> {
  /**
   * Runs on the collecting coroutine once per emitted index.
   */
  override suspend fun emit(index: Int) {
    emitTopMonthChanged(onTopMonthChanged, monthStarts,
      lastTopMonth, index)
  }
}
