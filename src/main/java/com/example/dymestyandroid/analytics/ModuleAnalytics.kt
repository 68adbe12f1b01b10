package com.example.dymestyandroid.analytics

import android.content.Context
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.logging.ClientDailyLog

/**
 * 各模块埋点扩展，所有打点均带 page。
 */
object ModuleAnalytics {

    /** 页面名称 */
    object Pages {
        /**
         * These strings are sent as the page value of each event, so renaming one changes what is
         * reported for that screen. They do not need to match any Android class name.
         */
        const val APP_DELEGATE = "AppDelegate"
        const val HOME = "HomeViewController"
        const val PERSONAL = "PersonalViewController"
        const val SETTINGS = "SettingViewController"
        const val DEVICE_INFO = "DeviceInfoViewController"
        const val LOGIN = "LoginViewController"
        const val REGISTER = "RegisterViewController"
        const val FORGET = "ForgetViewController"
        const val WRITE_OFF = "WriteOffViewController"
        const val THIRD_ACCOUNTS = "ThirdAccountsViewController"
        const val FEEDBACK = "FeedbackViewController"
        const val PLAN = "PlanViewController"
        const val MESSAGE = "MessageViewController"
        const val CALENDAR = "CalendarViewController"
        const val OTA = "OTAUpgradeCoordinator"
        const val BLE_MANAGER = "BLEManager"
        const val MIC_COORDINATOR = "MicSessionCoordinator"
        const val ADD_MINUTES = "AddMinutesSheet"
    }

    // MARK: - 权限
    fun logPermission(
        context: Context,
        action: String,
        page: String = Pages.HOME,
        result: Int? = null,
        ext: Map<String, String>? = null
    ) {
        // Unlike every other helper, permission events default result to null rather than 1, so
        // callers must pass a result explicitly when one is wanted.
        EventLogger.log(context, module = "permission", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 通知
    fun logNotification(
        context: Context,
        action: String,
        page: String = Pages.BLE_MANAGER,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        // The category literal in each helper is what groups these events when reported, so
        // editing it splits that category's data.
        EventLogger.log(context, module = "notification", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 设备
    fun logDevice(
        context: Context,
        action: String,
        page: String = Pages.BLE_MANAGER,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "device", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - App，仅登录后上报
    fun logApp(
        context: Context,
        action: String,
        page: String = Pages.APP_DELEGATE,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        // App events are dropped without notice while the token is null or blank, so anything
        // logged before login or after logout never reaches EventLogger. No other category here
        // checks login.
        if (TokenManager.getToken().isNullOrBlank()) return
        EventLogger.log(context, module = "app", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 计费
    fun logBilling(
        context: Context,
        action: String,
        page: String = Pages.PLAN,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "billing", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 固件
    fun logOta(
        context: Context,
        action: String,
        page: String = Pages.OTA,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "ota", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 日历
    fun logCalendar(
        context: Context,
        action: String,
        page: String = Pages.CALENDAR,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "calendar", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 消息
    fun logMessage(
        context: Context,
        action: String,
        page: String = Pages.MESSAGE,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "message", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 反馈
    fun logFeedback(
        context: Context,
        action: String,
        page: String = Pages.FEEDBACK,
        result: Int? = 1,
        ext: Map<String, String>? = null
    ) {
        EventLogger.log(context, module = "feedback", action = action, page = page, result = result, ext = ext)
    }

    // MARK: - 日志
    /** 可导出日志的日期（yyyyMMdd，最新在前），供设置页日志弹窗选择。 */
    fun logDays(context: Context): List<String> =
        ClientDailyLog.loggableDaysInRetentionWindowDescending(context)
}
