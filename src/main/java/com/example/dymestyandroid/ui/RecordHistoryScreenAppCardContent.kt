/*
 * Draws the body of a history record card: a summary layer that is always at the bottom and, above
 * it, the panel for the selected tab. Screen state comes in as plain values plus MutableState
 * delegates. The card reads the tab and the summary-requested flag through these delegates and
 * writes the pipeline mode back through them, so those changes land in state the screen owns. The
 * AI summary tab has four outcomes: a prompt with a get-summary button and mode selector, a
 * generating placeholder, an error placeholder, or no overlay once raw summary text exists.
 * Content must be called from inside a ColumnScope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.recorddetail.SummaryPipelineModeSelector
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryUiState
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Holds a snapshot of screen values for a single composition pass, so the screen is expected to
 * build a fresh instance when those values change.
 */
internal class RecordHistoryScreenAppCardContent(
  private val composeExistingSummary: Boolean,
  private val normalizedSummary: String?,
  private val summaryPanelVisible: Boolean,
  private val summaryStreamingNow: Boolean,
  private val summaryRaw: String?,
  private val summaryBodyScroll: ScrollState,
  private val selectedItemDelegate: MutableState<TabRowClickable>,
  private val translationBodyScroll: ScrollState,
  private val detail: TranslationHistoryDetailDto?,
  private val contentBodyScroll: ScrollState,
  private val haveGetSummaryStateDelegate: MutableState<Boolean>,
  private val summaryControlsBusy: Boolean,
  private val summaryPipelineModeDelegate: MutableState<String>,
  private val viewModel: RecordHistoryViewModel,
  private val historyId: Long?,
  private val scope: CoroutineScope,
  private val uiStateDelegate: State<RecordHistoryUiState>,
  private val context: Context,
  private val summaryPlaceholderScroll: ScrollState,
  // Screen-level summary request, invoked with the card's captured state and the chosen pipeline mode
  private val requestTranslationSummary: (
    detail: TranslationHistoryDetailDto?,
    viewModel: RecordHistoryViewModel,
    historyId: Long?,
    scope: CoroutineScope,
    summaryPipelineModeState: MutableState<String>,
    haveGetSummaryState: MutableState<Boolean>,
    uiState: State<RecordHistoryUiState>,
    pipelineMode: String
  ) -> Unit,
  // Screen-level logging of a pipeline mode selection (context, mode, source)
  private val logSummaryModeSelect: (Context, String, String) -> Unit
) {
  /**
   * Reading these delegated properties reads the underlying State during composition, so Compose
   * recomposes Content when the tab or the summary-requested flag changes.
   */
  private val selectedItem by selectedItemDelegate
  private val haveGetSummaryState by haveGetSummaryStateDelegate
  /**
   * Declared as var, so assigning it writes into summaryPipelineModeDelegate, which the screen and
   * requestTranslationSummary also see.
   */
  private var summaryPipelineMode by summaryPipelineModeDelegate

  @Composable
  fun ColumnScope.Content() {
  Box(modifier = Modifier.fillMaxSize()) {
    // A null normalizedSummary is shown as empty text rather than skipping the layer.
    if (composeExistingSummary) {
      val summaryText = normalizedSummary ?: ""
      // Summary stays composed while hidden so its scroll position survives tab switches
      Box(
        Modifier.fillMaxSize()
          .zIndex(0f)
          .graphicsLayer { alpha = if (summaryPanelVisible) 1f else 0f }
      ) {
        TextSelectionScrollGate {
    SelectionContainer {
      Column(
      modifier = Modifier.fillMaxWidth()
        .verticalScroll(summaryBodyScroll, enabled = summaryPanelVisible).padding(8.dp)) {
        Text(text = summaryText)

      }
    }
  }
      }
    }
    // Each tab panel is drawn at zIndex 1 on an opaque white background, which covers the summary
    // layer at zIndex 0.
    when (selectedItem) {
      TabRowClickable.AITranslation -> {
        Box(Modifier.fillMaxSize().zIndex(1f).background(Color.White)) {
          TextSelectionScrollGate {
    SelectionContainer {
      Column(
      modifier = Modifier.fillMaxWidth()
        .verticalScroll(translationBodyScroll).padding(8.dp)) {
        Text(text = detail?.translatedText ?: "")

      }
    }
  }
        }


      }
      TabRowClickable.Content -> {
        Box(Modifier.fillMaxSize().zIndex(1f).background(Color.White)) {
          TextSelectionScrollGate {
    SelectionContainer {
      Column(
      modifier = Modifier.fillMaxWidth()
        .verticalScroll(contentBodyScroll).padding(8.dp)) {
        Text(text = detail?.originalText ?: "")

      }
    }
  }
        }


      }
      TabRowClickable.AISummary -> {
        // The summary tab has three states: nothing requested yet, streaming with no raw text, and
        // finished or failed.
        if (!haveGetSummaryState) {
          // The background is transparent, so whatever lies beneath shows through behind the
          // centred prompt.
          Box(Modifier.fillMaxSize().zIndex(1f).background(Color.Transparent), contentAlignment = Alignment.Center) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
              // Sizes shrink with the system display scale, within fixed bounds
              val scale = UiUtil.getSystemDisplayScale().coerceAtLeast(1f)
              // The scale is floored at 1, so sizes never grow past their defaults. For example,
              // at scale 2 this gives 80dp, which is then clamped up to 96dp. At scale 1.25 it
              // gives 128dp.
              val imageTop = (160.dp / scale).coerceIn(96.dp, 160.dp)
              val getSummaryHeight = (48.dp / scale).coerceIn(36.dp, 48.dp)
              // The font size has a floor of 13 instead of a range. At scale 1.25, 16 / 1.25 =
              // 12.8, which rounds to 13. At scale 2 the result of 8 is raised to 13.
              val buttonFontSize = max(13, (16f / scale).roundToInt())
              val pipelineTopGap = (16.dp / scale).coerceIn(8.dp, 16.dp)
              val imageBottomGap = (20.dp / scale).coerceIn(10.dp, 20.dp)
              val buttonSpacing = (16.dp / scale).coerceIn(8.dp, 16.dp)
              Image(painter = painterResource(id = R.drawable.content_generate), contentDescription = null, modifier = Modifier.size(imageTop))

              Spacer(modifier = Modifier.height(pipelineTopGap))
              Text(
      text =stringResource(R.string.detail_alert),
      textAlign = TextAlign.Center,
      color =textSecondary,
      fontSize =14.sp
    )

              Spacer(modifier = Modifier.height(imageBottomGap))
              AppButton(
      stringResource(R.string.get_summary),
      buttonFontSize,
      onClick ={
    if (summaryControlsBusy) {
      return@AppButton
    }
    Timber.tag("RecordHistorySummaryDbg").d("%s", "click GetSummary pipelineMode=" + summaryPipelineMode + " haveGetSummaryState=" + haveGetSummaryState)
    requestTranslationSummary(detail, viewModel, historyId, scope, summaryPipelineModeDelegate, haveGetSummaryStateDelegate, uiStateDelegate, summaryPipelineMode)},
      type = AppButtonType.PRIMARY,
      fullWidth =true,
      height =getSummaryHeight
    )

              Spacer(modifier = Modifier.height(buttonSpacing))

              // Picking a mode stores it through the delegate and then logs it with the source tag
              // "segment".
              SummaryPipelineModeSelector(summaryPipelineMode, { newValue ->
    summaryPipelineMode = newValue
    logSummaryModeSelect(context, newValue, "segment")
  })
            }
          }

        } else {
          // A summary has been requested and streaming is under way, but no raw text has arrived
          // yet, so a generating message is shown.
          if (summaryStreamingNow && summaryRaw == null) {
            Box(Modifier.fillMaxSize().zIndex(1f).background(Color.White)) {
              // Both placeholders share summaryPlaceholderScroll, so they keep one scroll position
              // between them.
              WithVerticalScrollbar(summaryPlaceholderScroll, Modifier.fillMaxSize()) {
    Column(
      modifier = Modifier.fillMaxWidth().verticalScroll(summaryPlaceholderScroll).padding(8.dp)
    ) {
      Text(
      text =stringResource(R.string.generating_summary),
      modifier = Modifier.fillMaxWidth()
    )
    }
  }
            }

          } else {
            // Once raw summary text exists, no top panel is drawn here. This leaves the summary
            // layer beneath visible whenever composeExistingSummary is true.
            if (summaryRaw != null) {
              
            } else {
              // This is reached when a summary was requested, is not streaming, and has no raw
              // text, so it is treated as an error.
              Box(Modifier.fillMaxSize().zIndex(1f).background(Color.White)) {
                WithVerticalScrollbar(summaryPlaceholderScroll, Modifier.fillMaxSize()) {
    Column(
      modifier = Modifier.fillMaxWidth().verticalScroll(summaryPlaceholderScroll).padding(8.dp)
    ) {
      Text(
      text =context.getString(R.string.summary_stream_error),
      modifier = Modifier.fillMaxWidth()
    )
    }
  }
              }

            }

          }

        }

      }
    }

  }

  }
}
