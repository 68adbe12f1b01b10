/*
 * Shows a searchable list of translation languages grouped under letter headers, and hands a
 * tapped language to languageClickAction together with the side string. A sorted list of all
 * languages is built once per composition. Each change to the query filters that list, buckets it
 * by first letter, and derives the header order, with each step remembered on the result of the
 * one before. The lazy list then emits one header item and a run of row items per section. Each
 * row shows the static display name above the compact localized label.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppTextField
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.backgroundTertiary
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary

@Composable
fun LanguageSelectionScreen(navController: NavHostController, side: String) {
    // Only the text of this value is ever read. Each edit wraps the new string in a fresh
    // TextFieldValue, which recomposes everything keyed on query.
    var query by remember { mutableStateOf(TextFieldValue("")) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current

    // Has no keys, so the full sorted list is built once and survives recompositions.
    val allLanguages = remember { buildAllLanguagesSorted() }

    // Configuration is a key because the localized label depends on it, so a configuration change
    // reruns the filter. The query is trimmed first: typing " de " searches for "de" and keeps any
    // language whose static name, code or localized label contains it, ignoring case. A blank
    // query returns the full list unchanged.
    val filtered = remember(query, allLanguages, configuration) {
        val q = query.text.trim()
        if (q.isEmpty()) allLanguages else allLanguages.filter { lang ->
                lang.name.contains(q, ignoreCase = true)
                || lang.code.contains(q, ignoreCase = true)
                || localizedTranslationLanguageLabel(context, lang.code).contains(q, ignoreCase = true)
        }
    }

    // Group by first letter from current filtered list
    val grouped = remember(filtered) { groupBySection(filtered) }
    // The order comes from grouped rather than from the map's own iteration order, so "#" always
    // leads and the letters follow alphabetically.
    val sectionOrder = remember(grouped) { buildSectionOrder(grouped) }
    // This scope belongs to the composition and is passed to each row's click action, so
    // coroutines it launches are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    PageScaffold(
        title = "Select Language",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(
                    top = pageContentTopSpacing,
                    bottom = pageContentBottomPadding
                )
        ) {
            // The same horizontal padding is used for the search field and the list content, so
            // the two line up.
            val pageH = pageContentHorizontalPadding
            AppTextField(
                value = query.text,
                onValueChange = { t -> query = TextFieldValue(t) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageH)
                    .padding(bottom = AppDimens.listRowGap),
                placeholder = "Search language…",
                singleLine = true,
            )
            HorizontalDivider(color = dividerColor)

            AppLazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                contentPadding = PaddingValues(
                    start = pageH,
                    top = 0.dp,
                    end = pageH,
                    bottom = AppDimens.spaceMd
                ),
                verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
            ) {
                // The lazy list gets one header item, then one item per language, for each section
                // in order. Header keys carry a "header_" prefix so they stay apart from the code
                // keys used for rows.
                sectionOrder.forEach { header ->
                    val langsForSection = grouped[header].orEmpty()
                    item(key = "header_$header") {
                        // The item is still emitted when the section is empty, but nothing is
                        // drawn inside it.
                        if (langsForSection.isNotEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(backgroundTertiary)
                            ) {
                                Text(
                                    text = header,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Normal),
                                    color = textSecondary
                                )
                            }
                        }
                    }
                    // Rows are keyed by language code, so scroll position and item state follow
                    // the language when filtering changes the list.
                    items(langsForSection, key = { it.code }) { lang ->
                        val onClick = remember(navController, side, lang, context, coroutineScope) {
                            languageClickAction(navController, side, lang, context, coroutineScope)
                        }
                        LanguageRow(lang, onClick)
                    }
                }
            }
        }
    }
}

/**
 * Draws a single tappable card with two stacked labels for one language.
 */
@Composable
private fun LanguageRow(language: Language, onClick: () -> Unit) {
    val context = LocalContext.current
    AppCard(
        modifier = Modifier
            .fillMaxWidth(),
        onClick = onClick,
        containerColor = cardBackground,
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = AppDimens.listRowCompact)
                .padding(horizontal = AppDimens.spaceMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    translationLanguageStaticDisplayName(language.code),
                    color = textPrimary,
                    fontWeight = FontWeight.Normal
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    compactLocalizedTranslationLanguageLabel(context, language.code),
                    color = textTertiary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Turns every code in translationLanguageCodes into a Language named by its static display name.
 * The results are sorted with String.CASE_INSENSITIVE_ORDER, so "english" and "English" sort side
 * by side.
 */
private fun buildAllLanguagesSorted(): List<Language> {
    return translationLanguageCodes
        .map { code ->
            Language(code = code, name = translationLanguageStaticDisplayName(code))
        }
        .sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
}

/**
 * Buckets are keyed by a single uppercase letter or "#".
 */
private fun groupBySection(langs: List<Language>): Map<String, List<Language>> {
    val regular = linkedMapOf<String, MutableList<Language>>()
    langs.forEach { lang -> // bucket by uppercase first letter; anything outside A-Z goes to "#"
        val rawFirstChar = lang.name.firstOrNull()?.uppercaseChar() ?: '#'
        val first = if (rawFirstChar in 'A'..'Z') rawFirstChar.toString() else "#"
        regular.getOrPut(first) { mutableListOf() }.add(lang)
    }

    // Each bucket is re-sorted case-insensitively by name, so it stays in order even if the input
    // list was not sorted.
    val grouped = linkedMapOf<String, List<Language>>()
    regular.forEach { (k, v) -> // sort each bucket alphabetically
        grouped[k] = v.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
    }

    return grouped
}

/**
 * Lists only the sections that have at least one language.
 */
private fun buildSectionOrder(groups: Map<String, List<Language>>): List<String> {
    val out = mutableListOf<String>() // "#" bucket first, then the non-empty A-Z buckets in order
    if (!groups["#"].isNullOrEmpty()) {
        out.add("#")
    }
    // 65..90 are the character codes of 'A' through 'Z', so keys are checked in alphabetical
    // order, whatever order the map was filled in.
    for (code in 65..90) {
        val key = code.toChar().toString()
        if (!groups[key].isNullOrEmpty()) {
            out.add(key)
        }
    }
    return out
}
