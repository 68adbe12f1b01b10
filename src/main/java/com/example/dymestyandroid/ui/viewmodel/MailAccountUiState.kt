package com.example.dymestyandroid.ui.viewmodel

/** 邮箱绑定相关状态：Gmail / Outlook 绑定与解绑加载、Outlook 登录环境。 */
data class MailAccountUiState(
    val gmailBound: Boolean = false,
    val outlookBound: Boolean = false,
    val msalReady: Boolean = false,
    val unbindingGmail: Boolean = false,
    val unbindingOutlook: Boolean = false
)
