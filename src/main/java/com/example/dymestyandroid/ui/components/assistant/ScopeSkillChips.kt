/*
 * Draws one chip for each demo skill in a flow row; clicking a chip switches that skill in or out
 * of the shared selection.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
fun FlowRowScope.ScopeSkillChips(
    selectedSkills: SnapshotStateList<String>,
) {
    DEMO_SKILLS.forEach { s ->
        val sel = s in selectedSkills
        // With three skills already chosen, clicking an unselected chip does nothing.
        ScopeChip(
            text = s,
            selected = sel,
            onClick = {
                // At most three skills can be selected at once.
                if (sel) selectedSkills.remove(s)
                else if (selectedSkills.size < 3) selectedSkills.add(s)
            },
        )
    }
}
