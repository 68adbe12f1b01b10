/*
 * Three search bar style choices, all marked deprecated.
 */
package com.example.dymestyandroid.ui.components.common

@Deprecated("SearchBar 已统一玻璃风格，无需再选 style")
enum class SearchBarStyle { STANDARD, ROUNDED, OUTLINED }
