/*
 * Lays out one demo screen that shows each shared component from the common package in a vertical
 * column, with a title above each section. Three remembered state values drive it: the search
 * text, whether the dropdown is open, and the selected filter index. Each stateful component reads
 * its value and writes it back through its callback, which recomposes the screen. The badges and
 * the two standalone chips have fixed values and keep no state.
 */
package com.example.dymestyandroid.ui.components.examples

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.AppBadge
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppChip
import com.example.dymestyandroid.ui.components.common.AppDropdownMenu
import com.example.dymestyandroid.ui.components.common.BadgeType
import com.example.dymestyandroid.ui.components.common.ChipGroup
import com.example.dymestyandroid.ui.components.common.ChipType
import com.example.dymestyandroid.ui.components.common.CountBadge
import com.example.dymestyandroid.ui.components.common.SearchBar

/**
 * 可复用组件使用示例
 */

/**
 * 组件使用示例集合
 */
@Composable
fun ReusableComponentsExample() {
    // remember keeps these values across recompositions, but not across configuration changes such
    // as rotation, since rememberSaveable is not used.
    var searchQuery by remember { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    // An index into the ChipGroup item list, so the starting value 0 selects the first chip.
    var selectedFilter by remember { mutableStateOf(0) }
    
    // The Column already adds 16dp between its children, and each Spacer is a child too. So the
    // gap before the next section title is 16 + 8 + 16 = 40dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 搜索框示例
        Text("搜索框示例", style = MaterialTheme.typography.titleMedium)
        // SearchBar is controlled: it always shows searchQuery, and typing reaches the screen only
        // through onQueryChange.
        SearchBar(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = "搜索...",
            modifier = Modifier.fillMaxWidth()
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // 下拉菜单示例
        Text("下拉菜单示例", style = MaterialTheme.typography.titleMedium)
        Box {
            AppButton(
                text = "选择选项",
                onClick = { showMenu = true },
                type = AppButtonType.SECONDARY
            )
            
            // The trailing lambda only closes the menu. The chosen item is not stored anywhere.
            AppDropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                items = listOf("选项 1", "选项 2", "选项 3"),
                onItemClick = { showMenu = false }
            )
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // 徽章示例
        Text("徽章示例", style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppBadge("新", type = BadgeType.PRIMARY)
            AppBadge("错误", type = BadgeType.ERROR)
            AppBadge("成功", type = BadgeType.SUCCESS)
            CountBadge(5, type = BadgeType.ERROR)
            // The count equals maxCount here, which exercises the limit case.
            CountBadge(99, type = BadgeType.ERROR, maxCount = 99)
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // 标签示例
        Text("标签示例", style = MaterialTheme.typography.titleMedium)
        ChipGroup(
            items = listOf("全部", "进行中", "已完成"),
            selectedIndex = selectedFilter,
            onItemSelected = { selectedFilter = it },
            type = ChipType.PRIMARY
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both chips have a fixed selected flag and an empty onClick, so tapping them never
            // changes how they look.
            AppChip(
                text = "标签 1",
                onClick = {},
                selected = true
            )
            AppChip(
                text = "标签 2",
                onClick = {},
                selected = false
            )
        }
    }
}
