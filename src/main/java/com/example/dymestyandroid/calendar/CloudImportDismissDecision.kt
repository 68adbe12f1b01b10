package com.example.dymestyandroid.calendar

/**
 * Whether a dismissed cloud import may be taken in again.
 */
internal enum class CloudImportDismissDecision {
    /** 取り消し記録なし */
    NotDismissed,

    /** 取り消し記録あり → スキップ */
    SkipDismissed,

    /** 取り消し記録あり & 外部で変更された → 許可 */
    AllowAfterRemoteChange,
}
