/*
 * Holds the pieces of a glass-effect demo screen as stored composable lambdas. The lambda taking
 * PaddingValues builds the whole screen: a four-color vertical gradient, then a scrolling list of
 * glass cards and translucent rows, then a glass bar pinned to the bottom. The header text, the
 * trailing spacer and the bar's contents are separate lambdas that it passes by reference. All of
 * it sits in one Box, so later children draw over earlier ones, and the cards and the bar always
 * have moving, colorful content beneath them to blur.
 */
package com.example.dymestyandroid.ui.components.examples

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.GlassContainer
import com.example.dymestyandroid.ui.components.common.GlassStyle

object ComposableSingletonsGlassEffectDemoScreenKt {
  /**
   * Header item, the first entry of the list, with white text asking the user to scroll and watch
   * the blur update (API 31+).
   */
  internal val `lambda$974702412`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "滚动背景以观察 Backdrop Blur 实时更新（API 31+）",
      style = MaterialTheme.typography.bodyMedium,
      color = Color.White,
      fontWeight = FontWeight.Normal,
    )
  }

  /**
   * Trailing list item. Together with the list's 16dp content padding it lets the last rows scroll
   * clear of the bottom bar. The bar reaches about 112dp up from the bottom edge (24dp outer
   * padding plus 14dp + 36dp + 14dp of row, plus 24dp), and 100dp + 16dp = 116dp covers that. This
   * does not count any padding GlassContainer itself adds.
   */
  internal val `lambda$-1464216075`: @Composable LazyItemScope.() -> Unit = {
    Spacer(
      modifier = Modifier.height(100.dp),
    )
  }

  /**
   * Contents of the bottom bar: three 36dp white circles at 35% alpha, spread evenly across the
   * row.
   */
  internal val `lambda$-94492074`: @Composable BoxScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
      horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
      repeat(3) {
        Box(
          modifier = Modifier
            .size(36.dp)
            .background(Color.White.copy(alpha = 0.35f), CircleShape)
        )
      }
    }
  }

  /**
   * Applies the caller's padding first, so the gradient, list and bar all stay inside the area the
   * host leaves free.
   */
  internal val `lambda$151443271`: @Composable (PaddingValues) -> Unit = { padding ->
    Box(
      modifier = Modifier.fillMaxSize().padding(padding),
    ) {
      // 渐变背景层，供上层玻璃容器模糊
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(
            Brush.verticalGradient(
              listOf(
                Color(0xFF6B8CFF),
                Color(0xFFE87CB8),
                Color(0xFFFFB86C),
                Color(0xFF5EEAD4)
              )
            )
          )
      )
      // Declared after the gradient, so the list draws over it and the glass cards blur the
      // gradient as it scrolls.
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
      ) {
        item(content = `lambda$974702412`)
        // Each entry is destructured into a title and a GlassStyle. The card prints that style's
        // blur, corner and alpha values, so each look can be matched to its numbers.
        items(demoStyles) { (title, style) ->
          GlassContainer(
            modifier = Modifier.fillMaxWidth(),
            style = style
          ) {
            Column(modifier = Modifier.padding(16.dp)) {
              Text(title, style = MaterialTheme.typography.titleMedium, color = Color(0xFF1A1A2E))
              Spacer(modifier = Modifier.height(4.dp))
              Text(
                "blur=${style.blurRadius}, corner=${style.cornerRadius}, alpha=${style.backgroundAlpha}",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF444466)
              )
            }
          }
        }
        // Twelve filler rows, numbered 1 to 12, make the list tall enough to scroll. This keeps
        // changing content passing under the glass.
        items((1..12).toList()) { index ->
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .background(Color.White.copy(alpha = 0.25f), CircleShape)
              .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // A 32dp circle with a two-color diagonal gradient, placed at the start of each row.
            Box(
              modifier = Modifier
                .size(32.dp)
                .background(
                  Brush.linearGradient(
                    listOf(
                      Color(0xFF818CF8),
                      Color(0xFFF472B6)
                    )
                  ),
                  CircleShape
                )
            )
            Text(text = "滚动列表项 #$index", color = Color.White, modifier = Modifier.padding(start = 12.dp))
          }
        }
        // Kept as the last item so the extra space falls after every card and row.
        item(content = `lambda$-1464216075`)
      }
      // 底部悬浮的玻璃栏
      GlassContainer(
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .padding(horizontal = 48.dp, vertical = 24.dp),
        GlassStyle(24.dp, 20.dp, 0.18f),
        `lambda$-94492074`
      )
    }
  }
}
