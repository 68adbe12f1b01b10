/*
 * Builds a scrollable settings page inside PageScaffold, whose back action pops the navigation
 * back stack. Two remembered state values survive recomposition: a notifications flag that the
 * switch row reads and flips, and a language label shown as the navigation row's description. One
 * scroll state drives both the Column's scrolling and the WithVerticalScrollbar indicator, so the
 * bar follows the content. Tapping the language row navigates to the "languageSettings" route.
 */
package com.example.dymestyandroid.ui.components.examples

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.components.layout.SwitchListItem

/**
 * 设置页面示例
 * 展示如何使用DymestyAndroid组件库搭建设置页面
 */
@Composable
fun SettingsScreenExample(
    navController: NavHostController
) {
    // 通知设置状态
    var notifications by remember { mutableStateOf(true) }
    
    // 语言设置状态
    var selectedLanguage by remember { mutableStateOf("English") }
    
    // The content lambda receives padding from PageScaffold, and the wrapper below applies it so
    // the scrolling area keeps clear of whatever the scaffold reserves.
    PageScaffold(
        title = "系统设置",
        onBack = { navController.popBackStack() }
    ) { padding ->
        // 创建滚动状态
        val scrollState = rememberScrollState()
        
        // The same scrollState object goes to this wrapper and to verticalScroll on the Column;
        // with two separate states the scrollbar would not move when the content scrolls.
        WithVerticalScrollbar(
            scrollState = scrollState,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // 页面内容
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            
            // 间距
            Spacer(modifier = Modifier.height(8.dp))
            
            // 通知设置卡片
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = {}
            ) {
                // 通知设置开关项
                SwitchListItem(
                    title = "通知设置",
                    checked = notifications,
                    onCheckedChange = { notifications = it },
                    subtitle = "点击更改"
                )
            }
            
            // Cards are separated by 14dp, while the page opens with only 8dp above the first
            // card.
            Spacer(modifier = Modifier.height(14.dp))
            
            // 语言设置卡片
            AppCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // 语言设置导航项
                NavigationListItem(
                    title = "语言设置",
                    onClick = { navController.navigate("languageSettings") },
                    subtitle = selectedLanguage
                )
            }
            
            // This trailing spacer leaves 14dp below the last card at the end of the scrolled
            // content.
            Spacer(modifier = Modifier.height(14.dp))
            }
        }
    }
}
