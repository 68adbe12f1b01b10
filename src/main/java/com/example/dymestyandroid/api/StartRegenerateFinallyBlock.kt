/*
 * Runs the regenerate finally callback. Any exception it throws is logged and returned inside the
 * Result rather than propagated to the caller.
 */
package com.example.dymestyandroid.api

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class StartRegenerateFinallyBlock(
    private val onFinally: () -> Unit
) {
    /**
     * 在协程上下文中调用 finally 回调。
     *
     * @param scope 协程作用域
     * @return 捕获结果
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> =
        runCatching { onFinally() }.onFailure { t ->
            Timber.tag("AiChatStream").w(t, "%s", "onFinally(regen) error")
        }
}
