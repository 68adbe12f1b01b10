/*
 * Compares MAC strings from Classic, BLE GATT and firmware reports after normalizing each to
 * trimmed upper case, with null or blank counting as absent. Both matches and
 * verifyAndLogMacConsistency build on normalize, and the consistency check logs its verdict under
 * one tag.
 */
package com.rennorio.blebridge.ble

import timber.log.Timber

/**
 * MAC 地址工具
 *
 * 用于在 Classic Bluetooth / BLE / 固件上报的 MAC 之间比较，
 * 验证方式：将所有可用来源 MAC 归一化（trim + 大写）后比较。
 */
object MacAddressUtils {
    private const val TAG = "BleMonitor - MacAddressUtils"

    /**
     * The blank check runs before trim, so "  " yields null while " aa:bb " becomes "AA:BB".
     */
    fun normalize(mac: String?): String? =
        mac?.takeIf { it.isNotBlank() }?.trim()?.uppercase()

    /**
     * Returns false when either side is absent, so two nulls never match.
     */
    fun matches(a: String?, b: String?): Boolean {
        val na = normalize(a) ?: return false
        val nb = normalize(b) ?: return false
        return na == nb
    }

    /**
     * 校验多个来源 MAC 的一致性并记录日志。
     *
     * 校验逻辑：把所有非空 MAC 归一化后放入集合，集合中**仅有一个**独特值才算通过；
     * 无可用 MAC 时返回 false，仅有一个来源时返回 true。
     */
    fun verifyAndLogMacConsistency(
        classicOrTargetMac: String?,
        bleGattMac: String?,
        firmwareReportedMac: String?
    ): Boolean {
        val classic = normalize(classicOrTargetMac)
        val bleGatt = normalize(bleGattMac)
        val firmware = normalize(firmwareReportedMac)

        val sources = listOfNotNull(
            classic?.let { "classic/target" to it },
            bleGatt?.let { "bleGatt" to it },
            firmware?.let { "firmware0x01" to it }
        )
        if (sources.isEmpty()) {
            Timber.tag(TAG).w("⚠️ MAC 一致性校验：无可用 MAC")
            return false
        }
        if (sources.size == 1) {
            Timber.tag(TAG).d("ℹ️ MAC 一致性校验：仅 ${sources[0].first}=${sources[0].second}")
            return true
        }
        // E.g. classic "aa:01" and firmware "AA:01" collapse to one value and pass; any differing
        // source fails the check.
        val distinct = sources.map { it.second }.distinct()
        return if (distinct.size == 1) {
            Timber.tag(TAG).i("✅ MAC 一致性校验通过：${distinct[0]} (${sources.joinToString { "${it.first}=${it.second}" }})")
            true
        } else {
            Timber.tag(TAG).w(
                "⚠️ MAC 不一致 — Classic/BLE 可能不共用公共地址，扫描匹配应启用 MSD 回退。 " +
                    sources.joinToString { "${it.first}=${it.second}" }
            )
            false
        }
    }
}
