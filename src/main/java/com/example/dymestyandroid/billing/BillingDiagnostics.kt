/*
 * Reports how the app was installed and turns a failed billing setup into a localized explanation
 * for the user. installerPackageName is the shared helper: logEnvironment logs its result, and
 * buildBillingUnavailableMessage uses it to decide whether to add an install-source hint. A null
 * installer counts as not installed from the Play Store.
 */
package com.example.dymestyandroid.billing

import android.content.Context
import android.os.Build
import com.android.billingclient.api.BillingResult
import com.example.dymestyandroid.R
import timber.log.Timber

object BillingDiagnostics {

    private const val TAG = "BillingDiagnostics"
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * Uses getInstallSourceInfo on API 30 and above and the deprecated getInstallerPackageName
     * below that. Any exception from either call is logged and turned into null, so callers never
     * see the failure.
     */
    fun installerPackageName(context: Context): String? {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w("installerPackageName failed: ${e.message}")
            null
        }
    }

    fun logEnvironment(context: Context) {
        val installer = installerPackageName(context)
        val fromPlay = installer == PLAY_STORE_PACKAGE
        Timber.tag(TAG).d(
            "billing env: channel=GOOGLE, " +
                "installer=$installer, fromPlay=$fromPlay, debug=false",
        )
    }

    /**
     * Builds the text in a fixed order: the title, an optional response-code suffix, a blank line,
     * the install-source hint, three fixed hints and finally the debug message if it is not blank.
     * The install-source hint appears only when the installer is not the Play Store, and a null
     * installer is shown with the unknown-sideload label. Passing no BillingResult drops both the
     * code and the debug text.
     */
    fun buildBillingUnavailableMessage(
        context: Context,
        billingResult: BillingResult? = null,
    ): String {
        val installer = installerPackageName(context)
        val fromPlay = installer == PLAY_STORE_PACKAGE
        val code = billingResult?.responseCode

        return buildString {
            append(context.getString(R.string.billing_unavailable_title))
            if (code != null) {
                append(context.getString(R.string.billing_unavailable_code_suffix, code))
            }
            append(".\n\n")
            if (!fromPlay) {
                append(
                    context.getString(
                        R.string.billing_unavailable_install_source,
                        installer ?: context.getString(R.string.billing_unavailable_sideload_unknown),
                    ),
                )
            }
            append(context.getString(R.string.billing_unavailable_update_play))
            append(context.getString(R.string.billing_unavailable_test_account))
            append(context.getString(R.string.billing_unavailable_china_rom))
            billingResult?.debugMessage?.takeIf { it.isNotBlank() }?.let { debug ->
                append(context.getString(R.string.billing_unavailable_system_info, debug))
            }
        }
    }
}
