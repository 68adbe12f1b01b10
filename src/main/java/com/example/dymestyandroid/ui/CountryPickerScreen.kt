/*
 * Shows a searchable country list, grouped under alphabet headers, and hands the tapped ISO code
 * back to the previous screen. The catalog is localized and collator-sorted once per locale,
 * filtered by the search text, grouped into letter sections, and mapped to lazy-list start
 * indices. A letter index on the right edge scrolls the shared list state to those indices by tap
 * or vertical drag. The starting selection is read from the "current_country" saved-state value,
 * and a tap writes "selected_country" on the previous back stack entry before popping.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Public entry point for the navigation graph, which passes the controller straight to the content
 * composable.
 */
@Composable
fun CountryPickerScreen(navController: NavHostController) {
    CountryPickerScreenContent(navController = navController)
}

/**
 * Takes the first character, splits it into base letter plus combining marks with NFD, drops the
 * marks and uppercases it. For example "Österreich" gives "O", a name starting with a non-Latin
 * letter gives "#", and an empty or blank name also gives "#".
 */
private fun normalizeSectionLetter(name: String): String {
    val first = name.trim().firstOrNull() ?: return "#"
    val normalized = Normalizer.normalize(first.toString(), Normalizer.Form.NFD)
    val noDiacritics = normalized.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    // Uppercasing can expand one character into several, so only the first resulting character is
    // kept.
    val up = noDiacritics.uppercase(Locale.US).firstOrNull()
    return if (up in 'A'..'Z') up.toString() else "#"
}

@Composable
fun CountryPickerScreenContent(navController: NavHostController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // getBackStackEntry throws when that route is not on the back stack; runCatching turns that
    // case into null.
    val prevBackStackEntry = remember(navController) {
        runCatching { navController.getBackStackEntry("profile/edit") }.getOrNull()
    }
    // The "profile/edit" entry is checked first, then the immediate previous entry, and an empty
    // string means nothing is preselected.
    val initialCountry = remember(navController, prevBackStackEntry) {
        (prevBackStackEntry?.savedStateHandle?.get<String>("current_country")
            ?: navController.previousBackStackEntry?.savedStateHandle?.get<String>("current_country")
            ?: "")
    }

    var selectedCountry by remember { mutableStateOf(initialCountry) }
    var searchQuery by remember { mutableStateOf("") }

    // locales[0] is the user's primary configured locale; it drives both the localized names and
    // the collation order.
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()

    // Keyed on the locale, so names are rebuilt and re-sorted only when the locale changes, not on
    // every recomposition.
    val countryItems = remember(locale) {
        val collator = Collator.getInstance(locale)
        CountryRegionCatalog.entries
            .map { item ->
                val displayName = item.localizedName(locale.language).trim()
                // The ISO code is lowercased here so that flag lookup, selection comparison and
                // list keys all use one casing.
                CountryItem(
                    isoCode = item.code.lowercase(Locale.US),
                    displayName = displayName,
                    sectionLetter = normalizeSectionLetter(displayName)
                )
            }
            .sortedWith { a, b ->
                val nameA = a.displayName
                val nameB = b.displayName
                // Collator follows the locale's ordering rules, so accented names sort beside
                // their base letters instead of after 'Z' as a plain String comparison would.
                collator.compare(nameA, nameB)
            }
    }

    // Because it is keyed on the query, every keystroke builds a new filtered list from the full
    // sorted catalog.
    val filteredCountries by remember(searchQuery, countryItems) {
        derivedStateOf {
            filterCountries(countryItems, searchQuery)
        }
    }
    // groupBy keeps the collator order inside each section; only the sections themselves are
    // reordered below.
    val sections by remember(filteredCountries) {
        derivedStateOf {
            filteredCountries
                .groupBy { it.sectionLetter }
                .entries
                // letters first in alphabetical order, "#" last
                .sortedWith(
                    compareBy<Map.Entry<String, List<CountryItem>>> { it.key == "#" }
                        .thenBy { it.key }
                )
        }
    }
    // These are flat indices in the lazy list. Each section emits one header item and then its
    // rows, so with A holding 3 countries and B holding 2, A maps to 0 and B maps to 4.
    val startIndexBySection by remember(sections) {
        derivedStateOf {
            var currentIndex = 0
            sections.associate { (letter, itemsInSection) ->
                val startIndex = currentIndex
                // section header + section items
                currentIndex += itemsInSection.size + 1
                letter to startIndex
            }
        }
    }
    val sectionLetters = remember(sections) { sections.map { it.key } }
    // Holds one resolved drawable id per normalized code, including 0 for codes with no drawable,
    // so reflection-based getIdentifier runs at most once per code.
    val flagRilCache = remember { mutableMapOf<String, Int>() }

    fun resolveFlagRes(isoCode: String): Int {
        val normalizedCode = when {
            // "tw" resolves to the same flag drawable as "cn"; every other code is only
            // lowercased.
            isoCode.equals("tw", ignoreCase = true) -> "cn"
            else -> isoCode.lowercase(Locale.US)
        }
        return flagRilCache.getOrPut(normalizedCode) {
            // getIdentifier returns 0 when no "flag_<code>" drawable exists, and the row then
            // omits its image.
            context.resources.getIdentifier(
                "flag_$normalizedCode",
                "drawable",
                context.packageName
            )
        }
    }

    // The list and the letter index share this one state object, so index gestures scroll the
    // visible list.
    val flagListState = listState

    PageScaffold(
        title = stringResource(R.string.profile_country),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .navigationBarsPadding()
        ) {
            // The search bar stays above the list and is not part of the scrolling content.
            Spacer(Modifier.height(pageContentTopSpacing))
            SearchBar(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = stringResource(R.string.profile_search_country),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageContentHorizontalPadding)
            )

            Spacer(Modifier.height(AppDimens.componentGap))
            // weight(1f) gives the list all the height left below the search bar; the index column
            // is overlaid inside this same Box.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // An empty section list only happens when the query matches nothing, or when the
                // catalog itself is empty.
                if (sections.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = pageContentHorizontalPadding),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.profile_no_results),
                            fontSize = 14.sp,
                            color = textSecondary
                        )
                    }
                } else {
                    // The extra 20.dp of end padding keeps row text away from the letter index
                    // drawn over the list's right edge.
                    AppLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = flagListState,
                        contentPadding = PaddingValues(
                            start = pageContentHorizontalPadding,
                            end = pageContentHorizontalPadding + 20.dp,
                            top = 4.dp,
                            bottom = 24.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                    ) {
                        // The header key is "header_<letter>" and row keys start with "country_",
                        // so a header key never matches a row key.
                        sections.forEach { (letter, sectionItems) ->
                            item(key = "header_$letter") {
                                Text(
                                    text = letter,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                    color = textSecondary,
                                    modifier = Modifier.padding(
                                        start = 4.dp,
                                        top = 6.dp,
                                        bottom = 2.dp
                                    )
                                )
                            }
                            // Each row key combines the ISO code and the display name.
                            items(
                                sectionItems,
                                key = { "country_${it.isoCode}_${it.displayName}" }
                            ) { item ->
                                val flagRes = resolveFlagRes(item.isoCode)
                                // Comparison ignores case because the initial value comes from
                                // saved state, which may hold a different casing than the
                                // lowercased catalog codes.
                                val isSelected = item.isoCode.equals(selectedCountry, ignoreCase = true)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Updating local state before popping is what the bold
                                            // styling reads if this screen is still drawn during
                                            // the exit transition.
                                            selectedCountry = item.isoCode
                                            // The result is written onto the previous entry's
                                            // SavedStateHandle before the pop, so the caller can
                                            // read "selected_country" as soon as it resumes. If
                                            // there is no previous entry, nothing is written.
                                            navController.previousBackStackEntry
                                                ?.savedStateHandle
                                                ?.set("selected_country", item.isoCode)
                                            navController.popBackStack()
                                        }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A zero id means no drawable was found, so both the flag and
                                    // its spacer are skipped and the name starts at the row edge.
                                    if (flagRes != 0) {
                                        Image(
                                            painter = painterResource(flagRes),
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp)
                                        )
                                        Spacer(Modifier.width(12.dp))
                                    }
                                    Text(
                                        text = item.displayName,
                                        fontSize = 16.sp,
                                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }

                    // With a single section, jumping between letters has no effect, so the index
                    // is not shown.
                    if (sectionLetters.size > 1) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 4.dp)
                                .pointerInput(sectionLetters, startIndexBySection) {
                                    // The drag position is scaled to a letter slot by the column's
                                    // own height. With a height of 260 px and 13 letters, y = 130
                                    // gives 6.5, truncated to 6, which is the seventh letter.
                                    // Drags above or below the column are clamped to the first or
                                    // last letter.
                                    detectVerticalDragGestures { change, _ ->
                                        val letterIndex = (change.position.y / size.height * sectionLetters.size)
                                            .toInt()
                                            .coerceIn(0, sectionLetters.size - 1)
                                        // Every letter in sectionLetters comes from the same
                                        // sections as the map, so a lookup miss is only a guard.
                                        val targetIndex = startIndexBySection[sectionLetters[letterIndex]]
                                            ?: return@detectVerticalDragGestures
                                        // scrollToItem is a suspend call, so each drag event
                                        // launches it on the composition's scope and the latest
                                        // event wins visually.
                                        coroutineScope.launch {
                                            flagListState.scrollToItem(targetIndex)
                                        }
                                    }
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(1.dp)
                        ) {
                            // Each letter also responds to a plain tap, jumping to the same start
                            // index the drag would use.
                            sectionLetters.forEach { letter ->
                                Text(
                                    text = letter,
                                    fontSize = 10.sp,
                                    lineHeight = 13.sp,
                                    fontWeight = FontWeight.Normal,
                                    color = textSecondary,
                                    modifier = with(UiUtil) {
                                        Modifier.noRippleClick(onClick = {
                                            val targetIndex = startIndexBySection[letter]
                                            if (targetIndex != null) {
                                                coroutineScope.launch {
                                                    flagListState.scrollToItem(targetIndex)
                                                }
                                            }
                                        })
                                    }.padding(horizontal = 4.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A blank or whitespace-only query returns the input list unchanged. Otherwise a country matches
 * when its display name contains the query, ignoring case, or when its ISO code equals the query
 * exactly. For example "de" keeps Germany through its code "de" and Sweden through its name.
 */
private fun filterCountries(items: List<CountryItem>, query: String): List<CountryItem> {
    val trimmedQuery = query.trim()
    if (trimmedQuery.isEmpty()) return items
    return items.filter {
        it.displayName.contains(trimmedQuery, ignoreCase = true) || it.isoCode.equals(
            trimmedQuery,
            ignoreCase = true
        )
    }
}
