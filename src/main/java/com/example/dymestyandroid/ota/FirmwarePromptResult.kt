/*
 * Outcomes a firmware update prompt can report to its caller.
 */
package com.example.dymestyandroid.ota

/**
 * 固件更新提示的结果
 */
enum class FirmwarePromptResult {
    Presented,
    
    UpToDate,
    
    Failed,
    
    NotReady,
    
    Skipped
}
