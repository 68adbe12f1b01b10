/*
 * Keeps the app language and a small locale-change handshake in private SharedPreferences. A
 * direct change stores the language, syncs AppLocaleController and recreates the activity. The
 * Settings path instead stashes a pending code and blocks the main shell, and
 * applyPendingLocaleFromSettingsAndRecreate later promotes that code and recreates. Afterwards
 * unblockMainShellAfterLocaleRecreateIfNeeded or consumePendingMainHomeTab clear the block, and
 * the latter reports the change exactly once. wrapContext builds a configuration context for a
 * language with the font scale pinned to 1.0.
 */
package com.example.dymestyandroid.locale

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

object LocaleManager {
    private const val PREFS_NAME = "rennorio_locale_prefs"
    private const val KEY_LANG = "app_language"

    /**
     * Language chosen in Settings that is not applied yet.
     * Empty = no pending apply (removed by [applyPendingLocaleFromSettingsAndRecreate]).
     */
    private const val KEY_PENDING_APP_LANGUAGE_CODE = "pending_app_language_code"

    /**
     * Set when the language changes; consumed once by [consumePendingMainHomeTab].
     */
    private const val KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE = "pending_main_home_tab_after_locale_change"

    /**
     * When true, the main shell stays blocked during a locale change started from Settings
     * (see [isMainShellBlockedForLocaleChange]).
     */
    private const val KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE = "block_main_shell_for_locale_change"

    /** Font scale forced on wrapped contexts. */
    private const val MAX_FONT_SCALE = 1.0f

    /**
     * Every key below lives in this one private preferences file.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getCurrentLanguage(context: Context): AppLanguage {
        val code = prefs(context).getString(KEY_LANG, null)
        // An empty stored code counts as no choice and falls back to the device language. A device
        // language with no match, such as "ko", becomes EN through fromCode.
        if (!code.isNullOrEmpty()) {
            return AppLanguage.fromCode(code)
        }
        val systemLang = Locale.getDefault().language
        return AppLanguage.fromCode(systemLang)
    }

    fun setCurrentLanguage(context: Context, lang: AppLanguage) {
        // The old value is read before writing so the comparison sees it. With nothing stored this
        // is the device language, so picking that language triggers neither the tab flag nor a
        // recreate.
        val previous = getCurrentLanguage(context)
        val edit = prefs(context).edit().putString(KEY_LANG, lang.code)
        if (previous != lang) {
            edit.putBoolean(KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE, true)
        }
        edit.apply()
        AppLocaleController.setLanguage(lang)
        if (previous != lang) {
            // Without a hosting activity no recreate happens, and only later wrapped contexts pick
            // up the new language.
            context.findComponentActivity()?.recreate()
        }
    }

    /**
     * Settings flow: stash [lang] as pending (not current) so [getCurrentLanguage] keeps the old language.
     * Returns false when [lang] is already the current language.
     */
    fun beginLocaleChangeFromSettings(context: Context, lang: AppLanguage): Boolean {
        val current = getCurrentLanguage(context)
        // Nothing is written for an unchanged choice, so the shell is never blocked by a no-op.
        if (current == lang) return false
        prefs(context).edit()
            .putString(KEY_PENDING_APP_LANGUAGE_CODE, lang.code)
            .putBoolean(KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE, true)
            .putBoolean(KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE, true)
            .apply()
        return true
    }

    fun isMainShellBlockedForLocaleChange(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE, false)

    /**
     * Clears the main shell block when a locale change is flagged and no pending language code remains.
     */
    fun unblockMainShellAfterLocaleRecreateIfNeeded(context: Context) {
        val p = prefs(context)
        // Both checks are needed: the tab flag shows a change was started, and a remaining pending
        // code means the promote has not run yet, so the block must stay.
        if (!p.getBoolean(KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE, false)) return
        if (!p.getString(KEY_PENDING_APP_LANGUAGE_CODE, null).isNullOrEmpty()) return
        p.edit().remove(KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE).apply()
    }

    /**
     * Promotes the pending language to current prefs, syncs [AppLocaleController],
     * and recreates the Activity so resources match the new locale.
     * Clears the pending code after the promote.
     */
    fun applyPendingLocaleFromSettingsAndRecreate(context: Context) {
        val p = prefs(context)
        // The code is trimmed before the empty check, so a whitespace-only code counts as nothing
        // pending.
        val pending = p.getString(KEY_PENDING_APP_LANGUAGE_CODE, null)?.trim().orEmpty()
        if (pending.isEmpty()) return
        // fromCode turns an unknown code into EN, so KEY_LANG only ever receives a supported code
        // here.
        val lang = AppLanguage.fromCode(pending)
        // The pending code is removed in the same edit as the promote. That removal is what later
        // lets unblockMainShellAfterLocaleRecreateIfNeeded lift the block.
        p.edit()
            .putString(KEY_LANG, lang.code)
            .remove(KEY_PENDING_APP_LANGUAGE_CODE)
            .apply()
        AppLocaleController.setLanguage(lang)
        context.findComponentActivity()?.recreate()
    }

    /**
     * Returns true once after a locale change, clearing both the tab flag and
     * [KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE].
     */
    fun consumePendingMainHomeTab(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean(KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE, false)) {
            return false
        }
        // The block is removed together with the flag, so consuming the flag never leaves the
        // shell blocked.
        p.edit()
            .remove(KEY_PENDING_MAIN_HOME_TAB_AFTER_LOCALE_CHANGE)
            .remove(KEY_BLOCK_MAIN_SHELL_FOR_LOCALE_CHANGE)
            .apply()
        return true
    }

    /**
     * Build a [Context] using [lang] (default: the current language) as locale and a fixed font scale.
     * Also sets the JVM default locale when the wrapped language is the current language.
     */
    fun wrapContext(base: Context, lang: AppLanguage? = null): Context {
        // The locale is built from the bare language code; for example, JA gives Locale("ja") with
        // no country.
        val locale = Locale((lang ?: getCurrentLanguage(base)).code)
        // This changes the process-wide default, which is also what getCurrentLanguage falls back
        // to when nothing is stored.
        if (lang == null || lang == getCurrentLanguage(base)) {
            Locale.setDefault(locale)
        }
        // The base configuration is copied so the base context keeps its own settings.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.fontScale = MAX_FONT_SCALE
        // fontWeightAdjustment exists only from API 31 (S); 0 cancels any system bold-text
        // adjustment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            config.fontWeightAdjustment = 0
        }
        return base.createConfigurationContext(config)
    }

    enum class AppLanguage(val code: String) {
        EN("en"),
        ES("es"),
        DE("de"),
        IT("it"),
        FR("fr"),
        PT("pt"),
        JA("ja");

        companion object {
            fun fromCode(code: String?): AppLanguage {
                // The match is exact and case-sensitive: null, "EN" and "pt-BR" all fall back to
                // EN.
                return values().firstOrNull { it.code == code } ?: EN
            }
        }
    }
}
