/*
 * Shows the mail-account screen's toast effects. A revoked authorization needs nothing here: the
 * binding flags of the state already show the account as unbound.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ui.viewmodel.ScheduleMailEffect
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.flow.FlowCollector

internal class MailEffectCollector(private val context: Context) : FlowCollector<ScheduleMailEffect> {
    override suspend fun emit(value: ScheduleMailEffect) {
        when (value) {
            is ScheduleMailEffect.Toast -> ToastUtils.showShort(context, value.message)
            is ScheduleMailEffect.AuthorizationRevoked -> Unit
        }
    }
}
