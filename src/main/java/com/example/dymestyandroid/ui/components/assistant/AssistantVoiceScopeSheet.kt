/*
 * Shows a right-side panel for choosing which skills and which recordings, translations and
 * folders make up the realtime voice demo scope held in RealtimeVoiceDemoScope. Each time the
 * panel opens, it copies the saved scope into local selection lists and then loads the candidate
 * items on the IO dispatcher. Selections are kept as "type|id" strings. Done and a tap on the
 * dimmed backdrop both parse those strings back and write them to the shared scope before
 * dismissing. Clear empties both the local selection and the shared scope at once, without closing
 * the panel.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The only skill chips offered. Whatever is selected is still capped at three skills when it is
 * saved.
 */
internal val DEMO_SKILLS = listOf("evidence_answer")

/** 演示用知识库范围 + 技能（与 [com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope] 同步）。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AssistantVoiceScopeSheet(
  expanded: Boolean,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier
) {
  // Read during composition so that the load coroutine can pass a Context to loadDemoScope.
  val context = LocalContext.current
  var loading by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  // Keys are built by keyOf, for example "recording|42". Toggling a row adds or removes its key
  // here, and nothing is saved until persistToDemoScope runs.
  val selectedResourceKeys = remember { mutableStateListOf<String>() }
  val selectedSkillIds = remember { mutableStateListOf<String>() }
  // Holds the last successful load. These lists are not cleared when the panel closes, so a
  // reopened panel shows the old items until the new load replaces them.
  val recordingItems = remember { mutableStateListOf<ScopePickItem>() }
  val translationItems = remember { mutableStateListOf<ScopePickItem>() }
  val folderItems = remember { mutableStateListOf<ScopePickItem>() }

  // Keyed on expanded, so this runs again on every open and every close. A close returns at once
  // and leaves the selection and item lists untouched.
  LaunchedEffect(expanded) {
    if (!expanded) return@LaunchedEffect
    // The saved scope is copied in before loading starts, so the chips show the stored selection
    // even while the spinner is visible. Any earlier local state is overwritten.
    syncFromDemoScope(selectedResourceKeys, selectedSkillIds)
    loading = true
    error = null
    // runCatching turns a thrown exception into a failed Result. loading is reset before either
    // branch runs, so the spinner stops in both cases.
    val result = withContext(Dispatchers.IO) { runCatching { loadDemoScope(context) } }
    loading = false
    // The three lists are replaced wholesale with the loaded triple, in recording, translation,
    // folder order.
    result.onSuccess { (rec, tr, fol) ->
      recordingItems.clear()
      recordingItems.addAll(rec)
      translationItems.clear()
      translationItems.addAll(tr)
      folderItems.clear()
      folderItems.addAll(fol)
    }
    // If the exception has no message, error stays null, and the list branch shows whatever items
    // were loaded before.
    result.onFailure { e ->
      error = e.message
      VoiceRtcDiag.e("VoiceRtc", "load demo scope failed: ${e.message}", e)
    }
  }

  // The zIndex keeps both the backdrop and the panel drawn above sibling content in the same
  // parent.
  Box(
    modifier
      .fillMaxSize()
      .zIndex(900f),
    contentAlignment = Alignment.TopStart
  ) {
    AnimatedVisibility(
      visible = expanded,
      enter = fadeIn(),
      exit = fadeOut()
    ) {
      // Tapping the backdrop saves the selection first and then dismisses, the same as Done.
      Box(
        Modifier
          .fillMaxSize()
          .background(Color.Black.copy(alpha = 0.35f))
          .noRippleClick {
            persistToDemoScope(selectedResourceKeys, selectedSkillIds)
            onDismiss()
          }
      )
    }

    AnimatedVisibility(
      visible = expanded,
      modifier = Modifier.align(Alignment.CenterEnd),
      enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
      exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
    ) {
      // The empty click handler consumes taps on the panel so that they never reach the backdrop
      // underneath and close it.
      Column(
        Modifier
          .fillMaxHeight()
          .fillMaxWidth(0.86f)
          .background(cardBackground)
          .padding(horizontal = 16.dp, vertical = 18.dp)
          .noRippleClick { }
      ) {
        Text(
          text = stringResource(R.string.assistant_voice_scope_title),
          color = textPrimary,
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold
        )
        Text(
          text = stringResource(R.string.assistant_voice_scope_subtitle),
          modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
          color = textSecondary,
          fontSize = 13.sp
        )

        Text(
          text = stringResource(R.string.assistant_voice_scope_skills),
          color = textPrimary,
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(8.dp))
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          // The toggle uses `on` as captured at composition, which matches the list because each
          // change to it recomposes this chip.
          DEMO_SKILLS.forEach { skillId ->
            val on = selectedSkillIds.contains(skillId)
            ScopeChip(
              label = skillId,
              selected = on,
              onClick = {
                if (on) selectedSkillIds.remove(skillId) else selectedSkillIds.add(skillId)
              }
            )
          }
        }

        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = textTertiary.copy(alpha = 0.35f))

        // Loading takes precedence over an error. Each branch fills the remaining height with
        // weight(1f), which keeps the button row at the bottom.
        when {
          loading -> {
            Box(
              Modifier
                .fillMaxWidth()
                .weight(1f),
              contentAlignment = Alignment.Center
            ) {
              CircularProgressIndicator(color = primaryBlue)
            }
          }
          error != null -> {
            Text(
              text = error.orEmpty(),
              color = androidx.compose.ui.graphics.Color(0xFFB00020),
              fontSize = 13.sp
            )
            Spacer(Modifier.weight(1f))
          }
          else -> {
            // All three sections share one LazyColumn, so keys must be distinct across all of
            // them, because LazyColumn rejects duplicate keys. keyOf maps a null id to 0, so items
            // of the same type with null ids would share a key.
            LazyColumn(
              Modifier
                .weight(1f)
                .fillMaxWidth(),
              contentPadding = PaddingValues(bottom = 12.dp),
              verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
              item {
                SectionLabel(stringResource(R.string.assistant_voice_scope_recordings))
              }
              // A row is selected when its key is in selectedResourceKeys, and tapping it flips
              // that membership.
              items(recordingItems, key = { keyOf(it.type, it.id) }) { item ->
                val key = keyOf(item.type, item.id)
                val on = selectedResourceKeys.contains(key)
                ScopeSelectRow(
                  title = item.title,
                  subtitle = item.subtitle,
                  selected = on,
                  onClick = {
                    if (on) selectedResourceKeys.remove(key) else selectedResourceKeys.add(key)
                  }
                )
              }
              item {
                SectionLabel(stringResource(R.string.assistant_voice_scope_translations))
              }
              items(translationItems, key = { keyOf(it.type, it.id) }) { item ->
                val key = keyOf(item.type, item.id)
                val on = selectedResourceKeys.contains(key)
                ScopeSelectRow(
                  title = item.title,
                  subtitle = item.subtitle,
                  selected = on,
                  onClick = {
                    if (on) selectedResourceKeys.remove(key) else selectedResourceKeys.add(key)
                  }
                )
              }
              item {
                SectionLabel(stringResource(R.string.assistant_voice_scope_folders))
              }
              items(folderItems, key = { keyOf(it.type, it.id) }) { item ->
                val key = keyOf(item.type, item.id)
                val on = selectedResourceKeys.contains(key)
                ScopeSelectRow(
                  title = item.title,
                  subtitle = item.subtitle,
                  selected = on,
                  onClick = {
                    if (on) selectedResourceKeys.remove(key) else selectedResourceKeys.add(key)
                  }
                )
              }
            }
          }
        }

        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top
        ) {
          // Clearing writes to the shared scope immediately, so the cleared state stays even if
          // the panel is later dismissed.
          TextButton(
            onClick = {
              selectedResourceKeys.clear()
              selectedSkillIds.clear()
              RealtimeVoiceDemoScope.clear()
            }
          ) {
            Text(stringResource(R.string.assistant_voice_scope_clear))
          }
          // Saves the current local selection to the shared scope, then asks the caller to close
          // the panel.
          TextButton(onClick = {
            persistToDemoScope(selectedResourceKeys, selectedSkillIds)
            onDismiss()
          }) {
            Text(stringResource(R.string.assistant_voice_scope_done))
          }
        }
      }
    }
  }
}

/** Selection key of a resource: "type|id", a missing id counts as 0. */
internal fun keyOf(type: String, id: Long?): String = type + "|" + (id ?: 0L)

/**
 * Overwrites both local lists from the shared scope. Resource keys are rebuilt with keyOf, so they
 * match the keys the rows produce.
 */
private fun syncFromDemoScope(
  selectedResourceKeys: SnapshotStateList<String>,
  selectedSkillIds: SnapshotStateList<String>
) {
  selectedResourceKeys.clear()
  RealtimeVoiceDemoScope.selectedResources.forEach { sel ->
    selectedResourceKeys.add(keyOf(sel.type, sel.id))
  }
  selectedSkillIds.clear()
  selectedSkillIds.addAll(RealtimeVoiceDemoScope.skillIds)
}

/**
 * Converts local selection back into the shared scope, replacing the earlier resources and skills
 * rather than merging with them.
 */
internal fun persistToDemoScope(
  selectedResourceKeys: SnapshotStateList<String>,
  selectedSkillIds: SnapshotStateList<String>
) {
  // Each key is split at its first "|". The remainder must parse as a Long greater than 0,
  // otherwise the key is dropped. For example, "folder|7" becomes ("folder", 7), while "folder|0",
  // which is produced for a null id, yields nothing.
  val resources = selectedResourceKeys.mapNotNull { key ->
    val parts = key.split("|", limit = 2)
    if (parts.size == 2) {
      val id = parts[1].toLongOrNull()?.takeIf { it > 0 }
      if (id != null) {
        RealtimeVoiceSelectedResource(parts[0], id)
      } else {
        null
      }
    } else {
      null
    }
  }
  RealtimeVoiceDemoScope.selectedResources = resources
  // distinct keeps the first occurrence of each skill in selection order, and take(3) keeps at
  // most three. With the single demo skill, the result is at most one id.
  RealtimeVoiceDemoScope.skillIds = selectedSkillIds.toList().distinct().take(3)
  // Logs the saved scope using its own summary text.
  VoiceRtcDiag.i("VoiceRtc", "demo scope saved ${RealtimeVoiceDemoScope.summary()}")
}

/**
 * Header used above each resource section in the list.
 */
@Composable
internal fun SectionLabel(text: String) {
  Text(
    text = text,
    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    color = textPrimary,
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium
  )
}

/**
 * A selected chip is filled blue with white text. An unselected chip is transparent with a
 * tertiary-coloured border. The padding comes after the click modifier, so the padded area is
 * tappable.
 */
@Composable
internal fun ScopeChip(
  label: String,
  selected: Boolean,
  onClick: () -> Unit
) {
  Text(
    text = label,
    modifier = Modifier
      .background(
        color = if (selected) primaryBlue else Color.Transparent,
        shape = RoundedCornerShape(16.dp)
      )
      .border(
        1.dp,
        if (selected) primaryBlue else textTertiary,
        RoundedCornerShape(16.dp)
      )
      .noRippleClick(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 8.dp),
    color = if (selected) Color.White else textPrimary,
    fontSize = 13.sp
  )
}

/**
 * The whole row is tappable. A selected row gets a tinted background, a blue border and a trailing
 * check mark. Otherwise it shows a grey background, no visible border and a plus sign.
 */
@Composable
internal fun ScopeSelectRow(
  title: String,
  subtitle: String,
  selected: Boolean,
  onClick: () -> Unit
) {
  Row(
    Modifier
      .fillMaxWidth()
      .background(
        if (selected) primaryBlue.copy(alpha = 0.12f) else Color(0xFFF7F7F8),
        RoundedCornerShape(12.dp)
      )
      .border(
        1.dp,
        if (selected) primaryBlue else Color.Transparent,
        RoundedCornerShape(12.dp)
      )
      .noRippleClick(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // The weight lets the text column take the leftover width, so the trailing marker stays at the
    // row's end.
    Column(Modifier.weight(1f)) {
      // The title is cut to one line with an ellipsis. The subtitle below has no line limit and
      // may wrap.
      Text(
        text = title,
        color = textPrimary,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Text(
        text = subtitle,
        color = textTertiary,
        fontSize = 12.sp
      )
    }
    Spacer(Modifier.width(8.dp))
    Text(
      text = if (selected) "✓" else "+",
      color = if (selected) primaryBlue else textSecondary,
      fontWeight = FontWeight.Bold
    )
  }
}
