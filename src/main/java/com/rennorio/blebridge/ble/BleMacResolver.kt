/*
 * Chooses the BLE MAC from Rennorio devices connected over classic Bluetooth. Every address is
 * compared only after MacAddressUtils.normalize, and any address it returns null for is dropped.
 */
package com.rennorio.blebridge.ble

/**
 * 根据经典蓝牙已连接的 MAC 解析 BLE 主 MAC。
 */
internal object BleMacResolver {

    /** Rennorio 眼镜的设备名。 */
    const val RENNORIO_DEVICE_NAME = "Rennorio AI Glasses"

    /**
     * Requires an exact, case-sensitive match with the constant, so extra spaces or different
     * casing fail.
     */
    fun isRennorioName(name: String?): Boolean =
        !name.isNullOrBlank() && name == RENNORIO_DEVICE_NAME

    /**
     * 从经典已连集合中解析 BLE MAC。
     *
     * 优先级：当前 BLE MAC > 首个已绑定且经典已连的 MAC > 经典已连集合中的第一个。
     *
     * @param currentBleMac 当前 BLE MAC；仅当其在经典已连集合中时才被返回。
     */
    fun resolvePrimaryMac(
        rennorioBondedMacs: List<String>,
        connectedRennorioClassicMacs: Set<String>,
        currentBleMac: String? = null,
    ): String? {
        if (connectedRennorioClassicMacs.isEmpty()) return null

        val classicConnected =
            connectedRennorioClassicMacs.mapNotNull(MacAddressUtils::normalize).toSet()
        // Reached when every classic address fails normalization.
        if (classicConnected.isEmpty()) return null

        MacAddressUtils.normalize(currentBleMac)?.let { current ->
            if (current in classicConnected) return current
        }

        val bondedMatch =
            rennorioBondedMacs
                .mapNotNull(MacAddressUtils::normalize)
                .firstOrNull { it in classicConnected }
        if (bondedMatch != null) return bondedMatch

        // The fallback follows the iteration order of the passed set, kept through toSet.
        return classicConnected.firstOrNull()
    }
}
