/*
 * Three template sections, each holding the string resource of its title, in declaration order.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.R

internal enum class Section(val titleResId: Int) {
    Custom(R.string.template_custom),
    General(R.string.template_general),
    Official(R.string.template_official),
}
