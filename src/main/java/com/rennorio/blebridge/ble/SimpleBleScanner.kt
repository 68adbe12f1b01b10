/*
 * Runs one Bluetooth LE scan at a time to find a single target device, and calls a Listener once
 * when the target is seen. A result matches when its advertised address, or a MAC parsed from its
 * manufacturer data, equals the target address. A call to startScanForAddress or startScan passes
 * through guards for the backoff window, the minimum interval, the adapter and permissions, then
 * starts a legacy scan phase. A timeout may switch that to an extended, batched phase, fall back
 * from the device-address filter to a full scan, or stop scanning. State is held in the
 * singleton's fields and shared by these calls and by callbacks that run later on the main looper.
 */
package com.rennorio.blebridge.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.widget.Toast

import androidx.core.app.ActivityCompat

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

object SimpleBleScanner {

    private const val TAG = "BleMonitor - SimpleBleScanner"

    /** Scan duration in quick mode (startScanForAddress) before the scan is stopped */
    private const val QUICK_FULL_SCAN_TIMEOUT_MS = 2_000L

    /** Timeout before ScanFilter-by-address falls back to a full scan + MSD match */
    private const val ADDRESS_FILTER_TIMEOUT_MS = 2_000L

    /** Minimum interval between scans (avoid SCAN_FAILED_SCANNING_TOO_FREQUENTLY) */
    private const val MIN_SCAN_INTERVAL_MS = 3_000L

    /** Backoff duration after SCAN_FAILED due to too many scans */
    private const val SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS = 6_000L

    /**
     * Set by compareAndSet in handleOneResult, so only the first matching result stops the scan
     * and notifies the listener, even when a batch holds several matches.
     */
    private val isTargetDeviceFound = AtomicBoolean(false)
    @Volatile
    private var bondedTargetAddress: String? = null   // Classic MAC (for MSD match)
    @Volatile
    private var addressFilterTarget: String? = null   // If set, use ScanFilter.setDeviceAddress (BLE address)
    @Volatile
    private var quickScanMode: Boolean = false        // Stop full scan early if target not found quickly
    /**
     * Receives onTargetFound and onScanFailed; replaced by setBondedTarget and cleared by
     * resetState.
     */
    private var listener: Listener? = null
    /**
     * Set by dumpOnce on the first result of any kind, matching or not; the legacy-phase timeout
     * switches to the extended phase only while it is still false.
     */
    private var anyResultSeen: Boolean = false
    /**
     * The callback of the current phase, replaced on each phase start and cleared by stopScan;
     * delayed timeouts compare against it by identity to learn whether their scan is still the
     * current one.
     */
    private var callback: ScanCallback? = null

    /**
     * Kept after stopScan so phase switches and the address-filter fallback can restart without
     * going through startScanInternal again.
     */
    private var scanner: BluetoothLeScanner? = null

    // Scan phase: start with Legacy, then switch to Extended once
    private var phaseLegacy = true
    /**
     * When false, the next phase start writes a "start" log line instead of a "switch" line.
     */
    private var phaseLogged = false

    // Track last scan stop time to enforce minimum interval
    @Volatile
    private var lastScanStopTime: Long = 0L

    // Track if scan is currently running (to avoid overlapping)
    @Volatile
    private var isScanning: Boolean = false

    // Track scan backoff time after ScanFailed (SCAN_FAILED_SCANNING_TOO_FREQUENTLY, etc.)
    @Volatile
    private var scanBackoffUntil: Long = 0L

    /**
     * Posts the address-filter fallback so cancelAddressFilterTimeout can remove it; the other
     * delays use new Handlers on the context's main looper, and those are never cancelled.
     */
    private val scanHandler = Handler(Looper.getMainLooper())
    /**
     * The pending fallback, if any; held only so it can be cancelled.
     */
    private var addressFilterTimeoutRunnable: Runnable? = null

    /**
     * The default onScanFailed is empty, so implementers only need to handle onTargetFound.
     */
    interface Listener {
        fun onTargetFound(address: String)
        /** The scan itself failed (ScanCallback error code); no target will be reported. */
        fun onScanFailed(errorCode: Int) {}
    }

    // --------- Service UUID filters ---------
    private val serviceUuidFilters: MutableList<ParcelUuid> = mutableListOf()

    /**
     * Set ONE (or more) service UUIDs filter for scanning; replaces previous list.
     * Accepts strings like "{0000FE60-...}" or "0000FE60-..." (auto-uppercased, braces stripped).
     */
    fun setServiceUuidFilter(vararg uuids: String) {
        // Clears first, so a call whose entries all fail to parse leaves no filters, and the next
        // scan runs unfiltered.
        serviceUuidFilters.clear()
        uuids.forEach { raw ->
            runCatching {
                // For example, " {0000fe60-…} " is trimmed, loses its braces and is then
                // uppercased before parsing.
                val cleaned = raw.trim().removePrefix("{").removeSuffix("}")
                val fixed = cleaned.uppercase()
                ParcelUuid.fromString(fixed)
            }.onSuccess { serviceUuidFilters.add(it) }.onFailure {
                // A string that does not parse is logged and skipped; the other entries are still
                // added.
                Timber.tag(TAG).w("⚠️ setServiceUuidFilter 无法解析: $raw (${it.message})")
            }
        }
        Timber.tag(TAG).i("🧲 已设置 UUID 过滤: ${serviceUuidFilters.joinToString()}")
    }

    /** Overload: set filters via ParcelUuid list. */
    fun setServiceUuidFilter(vararg uuids: ParcelUuid) {
        serviceUuidFilters.clear()
        serviceUuidFilters.addAll(uuids)
        Timber.tag(TAG).i("🧲 已设置 UUID 过滤: ${serviceUuidFilters.joinToString()}")
    }

    /** Append a single UUID filter (given string). */
    fun addServiceUuidFilter(uuid: String) {
        runCatching {
            val cleaned = uuid.trim().removePrefix("{").removeSuffix("}")
            val fixed = cleaned.uppercase()
            // Unlike setServiceUuidFilter, this keeps the filters already set, and duplicates are
            // not checked.
            serviceUuidFilters.add(ParcelUuid.fromString(fixed))
            Timber.tag(TAG).i("🧲 追加 UUID 过滤: $fixed")
        }.onFailure { Timber.tag(TAG).w("⚠️ addServiceUuidFilter 无法解析: $uuid (${it.message})") }
    }

    /** Clear all UUID filters (fallback to full scan). */
    fun clearServiceUuidFilter() {
        // These filters apply only when no address filter is set, so clearing them does not affect
        // startScanForAddress.
        serviceUuidFilters.clear()
        Timber.tag(TAG).i("🧹 已清空 UUID 过滤（全量扫描）")
    }

    // ----------------------------------------------------------------------------

    /**  设置要匹配的 Classic MAC（用于 MSD 比对） */
    fun setBondedTarget(addr: String, listener: Listener?) {
        // Uppercased because handleOneResult and the MSD parser both compare against uppercase hex
        // addresses.
        bondedTargetAddress = addr.uppercase()
        // Resets the found flag so a new target can be reported even after an earlier one was
        // found.
        isTargetDeviceFound.set(false)
        anyResultSeen = false
        this.listener = listener
        Timber.tag(TAG).i("🎯 目标地址已设置: $bondedTargetAddress")
    }

    /**  检查是否已经找到目标设备 */
    fun hasFoundTarget(): Boolean = isTargetDeviceFound.get()

    /**
     * The same uppercased address is the ScanFilter device address and also the target for the
     * address and MSD comparison. quickScanMode shortens each scan window to
     * QUICK_FULL_SCAN_TIMEOUT_MS.
     */
    fun startScanForAddress(context: Context, targetMac: String, scanListener: Listener?) {
        // Prefer BLE address via ScanFilter. If targetMac is a Classic MAC, MSD fallback will be used.
        val bleAddr = targetMac.trim().uppercase()
        // setBondedTarget also swaps in the listener and clears the found flag.
        setBondedTarget(bleAddr, scanListener)    // Keep for MSD fallback
        addressFilterTarget = bleAddr             // Hint for ScanFilter.setDeviceAddress
        quickScanMode = true                      // Enable quick full-scan fallback
        phaseLegacy = true
        phaseLogged = false
        anyResultSeen = false
        Timber.tag(TAG).i("🎯 startScanForAddress: $bleAddr (filter ${ADDRESS_FILTER_TIMEOUT_MS}ms → MSD fallback)")
        // Whether a scan starts now, later or not at all is decided by the guards in
        // startScanInternal.
        startScanInternal(context)
    }

    /**  权限门禁（≤Android 11 需要位置权限） */
    private fun hasLegacyLocationPerm(context: Context) =
        if (Build.VERSION.SDK_INT >= 31) true
        else {
            // On API 31 and above the function returns true without checking, because
            // startScanInternal checks BLUETOOTH_SCAN on that path instead.
            val fine = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val coarse = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            fine || coarse
        }

    /**
     * Returns true if either the GPS or the network provider is enabled.
     */
    private fun isLocationEnabled(ctx: Context): Boolean = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        // A failure to query the location service counts as enabled, so the check never blocks a
        // scan by itself.
        true // 保守放行
    }

    /**
     * Logging only: it reports permission and adapter state and returns nothing, so it never stops
     * a scan.
     */
    private fun logSelfCheck(ctx: Context, mgr: BluetoothManager) {
        val apiLevel = Build.VERSION.SDK_INT
        val hasScan = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
        val hasConnect = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
        val hasFineLoc = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLoc = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val locOn = isLocationEnabled(ctx)
        Timber.tag(TAG).i(
            "🔍 SELF-CHECK: sdk=$apiLevel, scan=$hasScan, connect=$hasConnect, " +
                    "fine=$hasFineLoc, coarse=$hasCoarseLoc, location_on=$locOn, adapter_on=${mgr.adapter?.isEnabled}"
        )
    }

    /**  解析 Manufacturer Specific Data 内容（不做 UUID 兜底） */
    private fun extractManufacturerPayload(record: ScanRecord?): ByteArray? {
        if (record == null) return null
        val msd = record.manufacturerSpecificData ?: return null
        // SparseArray keeps keys in ascending order, so the payload returned is the first
        // non-empty one by lowest company id; any further entries are ignored.
        for (i in 0 until msd.size()) {
            val id = msd.keyAt(i)
            val payload = msd.valueAt(i) ?: continue
            if (payload.isNotEmpty()) {
                Timber.tag(TAG).d("MSD id=0x%04X, len=${payload.size}".format(id))
                return payload
            }
        }
        return null
    }

    /**  智能提取 Classic MAC（处理 BLE 随机地址的广播 MAC） */
    private fun parseMacFromManufacturerDataSmart(msd: ByteArray?): String? {
        // Builds candidate 6-byte windows from the payload and returns the first one, formatted as
        // colon-separated uppercase hex, that is not all 0xFF.
        if (msd == null) return null
        val candidates = mutableListOf<ByteArray>()

        // A 7-byte payload is tried first with its leading byte skipped. For example, 01 AA BB CC
        // DD EE FF gives AA:BB:CC:DD:EE:FF.
        if (msd.size == 7) {
            candidates += msd.copyOfRange(1, 7)
        }
        // Any payload of 6 bytes or more is also tried from byte 0; bytes past the sixth are
        // ignored, and payloads under 6 bytes give null.
        if (msd.size >= 6) {
            candidates += msd.copyOfRange(0, 6)
        }

        for (raw in candidates) {
            val macNorm = raw.joinToString(":") { "%02X".format(it) }
            val macRev = raw.reversedArray().joinToString(":") { "%02X".format(it) }

            if (macNorm != "FF:FF:FF:FF:FF:FF") return macNorm
            if (macRev != "FF:FF:FF:FF:FF:FF") return macRev
        }
        return null
    }

    /**  首次见结果时：打印 services/MSD 摘要（便于对照） */
    private fun dumpOnce(record: ScanRecord?) {
        // Runs at most once per phase, because phase starts reset anyResultSeen; the flag is set
        // even when the record is null.
        if (anyResultSeen) return
        anyResultSeen = true
        if (record == null) return
        record.serviceUuids?.forEach {
            Timber.tag(TAG).d("svc=$it")
        }
        val msd = record.manufacturerSpecificData ?: return
        for (i in 0 until msd.size()) {
            val id = msd.keyAt(i)
            val data = msd.valueAt(i)?.joinToString(" ") { "%02X".format(it) } ?: "-"
            Timber.tag(TAG).d("MSD: id=0x%04X data=%s".format(id, data))
        }
    }

    /**
     * Returns a label naming how the match was made, or null. A direct address match is checked
     * first, so manufacturer data is parsed only when the addresses differ.
     */
    private fun resolveTargetMatch(
        result: ScanResult,
        bleAdvAddress: String,
        targetClassicMac: String?,
    ): String? {
        // With no target set (before setBondedTarget or after resetState), every result is
        // ignored.
        if (targetClassicMac == null) return null

        if (bleAdvAddress == targetClassicMac) return "address"

        val msd = extractManufacturerPayload(result.scanRecord)
        val msdMac = parseMacFromManufacturerDataSmart(msd)?.uppercase()
        if (msdMac != null && msdMac == targetClassicMac) {
            if (bleAdvAddress != targetClassicMac) {
                Timber.tag(TAG).i(
                    "🔗 MSD 匹配 Classic MAC：adv=$bleAdvAddress msdMac=$msdMac target=$targetClassicMac（BLE 随机地址）"
                )
            }
            return "msd"
        }
        return null
    }

    /**  单条结果处理：仅 MAC 或 MSD 判定目标（不从广播名兜底） */
    private fun handleOneResult(result: ScanResult) {
        val dev = result.device
        // Uppercased to match the format of bondedTargetAddress.
        val devAddr = dev.address.uppercase()
        val record = result.scanRecord
        // The name and UUID are used only in log lines. Reading them from the device is wrapped in
        // runCatching, because those calls can throw without permission; the fallbacks are the
        // scan record and then a placeholder.
        val name = runCatching { dev.name }.getOrNull() ?: record?.deviceName ?: "未知"
        val uuid = record?.serviceUuids?.firstOrNull()?.toString()
            ?: runCatching { dev.uuids }.getOrNull()?.firstOrNull()?.toString() ?: "-"

        dumpOnce(record)

        // Read once into a local so the check and the log use the same value, even if resetState
        // clears the field at the same moment.
        val targetClassic = bondedTargetAddress

        resolveTargetMatch(result, devAddr, targetClassic)?.let { matchType ->
            if (isTargetDeviceFound.compareAndSet(false, true)) {
                Timber.tag(TAG).d("📡 扫描到设备：$devAddr (名称: $name, rssi=${result.rssi}) -- uuid=$uuid")
                Timber.tag(TAG).i(
                    "✅ 命中目标($matchType): dev=$devAddr name=$name targetClassic=$targetClassic"
                )
                // The scan is stopped before the listener is called, so a listener that starts a
                // new scan is not rejected by the isScanning guard, though the minimum-interval
                // guard will delay it.
                stopScan()
                listener?.onTargetFound(devAddr)
            }
        }
    }

    // startScan should reset address-filter hint (used by retry logic)
    fun startScan(context: Context) {
        // Clears the address hint and quick mode, so a scan started here, or by any retry that
        // calls this method, is a plain scan filtered only by the service UUIDs.
        addressFilterTarget = null
        quickScanMode = false
        startScanInternal(context)
    }

    /**
     * The guards run in order: an active scan, the backoff window, the minimum interval, the
     * adapter, permissions, and the LE scanner. Each one returns early, and only the two timing
     * guards schedule a retry.
     */
    private fun startScanInternal(context: Context) {
        // Prevent overlapping scans
        if (isScanning) {
            Timber.tag(TAG).w("⚠️ 已在扫描中，忽略重复请求")
            return
        }

        // 如果刚刚收到系统扫描过于频繁的错误，先退避一段时间再扫
        val now = System.currentTimeMillis()
        // For example, a failure at t=10 000 sets the backoff until 16 000. A call at 12 000 is
        // retried after 4 000 ms.
        if (scanBackoffUntil > 0 && now < scanBackoffUntil) {
            val wait = scanBackoffUntil - now
            Timber.tag(TAG).w("⏱️ 扫描退避中，${wait}ms 后再试（曾触发系统限频）")
            // The retry goes through startScan, not this method, so it runs as a plain scan.
            Handler(context.mainLooper).postDelayed({
                if (!isScanning) startScan(context)
            }, wait)
            return
        } else if (scanBackoffUntil > 0 && now >= scanBackoffUntil) {
            // 退避结束，清零
            scanBackoffUntil = 0L
        }

        // Ensure minimum interval between scans to avoid SCAN_FAILED_SCANNING_TOO_FREQUENTLY
        val timeSinceLastStop = now - lastScanStopTime
        // For example, a stop at t=1 000 and a call at t=2 500 give 1 500 ms since the stop, so
        // the retry is posted 1 500 ms later. A stop time of 0 means no scan has stopped yet, so
        // no delay applies.
        if (lastScanStopTime > 0 && timeSinceLastStop < MIN_SCAN_INTERVAL_MS) {
            val delayMs = MIN_SCAN_INTERVAL_MS - timeSinceLastStop
            Timber.tag(TAG).w("⏱️ 扫描间隔过短（${timeSinceLastStop}ms < ${MIN_SCAN_INTERVAL_MS}ms），延迟 ${delayMs}ms 后重试")
            Handler(context.mainLooper).postDelayed({
                if (!isScanning) {
                    startScan(context)
                }
            }, delayMs)
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null) {
            Timber.tag(TAG).w("❌ BluetoothAdapter null"); return
        }
        if (!adapter.isEnabled) {
            Timber.tag(TAG).w("❌ Bluetooth disabled"); return
        }

        logSelfCheck(context, manager)

        if (Build.VERSION.SDK_INT >= 31) {
            val hasScan = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasScan) {
                Timber.tag(TAG).w("❌ 缺少 BLUETOOTH_SCAN"); return
            }
            // On API 31 and above, location being off is only logged. Below 31 it blocks the scan
            // and shows a toast.
            if (!isLocationEnabled(context)) {
                Timber.tag(TAG).w("⚠️ 定位开关 OFF（部分机型需要）")
            }
        } else {
            if (!hasLegacyLocationPerm(context)) {
                Timber.tag(TAG).w("❌ ≤Android 11 缺少 ACCESS_FINE/COARSE_LOCATION")
                Toast.makeText(context, "Please grant Location to scan BLE", Toast.LENGTH_SHORT).show()
                return
            }
            if (!isLocationEnabled(context)) {
                Timber.tag(TAG).w("❌ ≤Android 11 系统定位未开启")
                Toast.makeText(context, "Please enable Location to scan BLE", Toast.LENGTH_SHORT).show()
                return
            }
        }

        val leScanner = adapter.bluetoothLeScanner
        if (leScanner == null) {
            Timber.tag(TAG).w("❌ bluetoothLeScanner null"); return
        }
        scanner = leScanner

        // Phase: always start with Legacy
        phaseLegacy = true
        phaseLogged = false
        anyResultSeen = false

        doStartScanPhase(context)
    }

    /**
     * Safe to call when nothing is pending; stopScan calls it on every stop.
     */
    private fun cancelAddressFilterTimeout() {
        addressFilterTimeoutRunnable?.let(scanHandler::removeCallbacks)
        addressFilterTimeoutRunnable = null
    }

    private fun scheduleAddressFilterFallback(context: Context) {
        cancelAddressFilterTimeout()
        // Does nothing unless the address filter is in use; the caller checks this too.
        if (addressFilterTarget == null) return
        val runnable = Runnable {
            addressFilterTimeoutRunnable = null
            // Skips the fallback if the target was already found or the scan has already stopped.
            if (isTargetDeviceFound.get() || !isScanning) return@Runnable
            Timber.tag(TAG).i("⏱️ ScanFilter 未命中，fallback 全量扫描+MSD: $addressFilterTarget")
            // Cleared before restarting so the new phase uses UUID filters or none, while matching
            // still uses the target address and its MSD.
            addressFilterTarget = null
            stopScan()
            phaseLegacy = true
            phaseLogged = false
            anyResultSeen = false
            // Calls doStartScanPhase directly, bypassing the interval and backoff guards, so the
            // full scan starts right after this stop.
            doStartScanPhase(context)
        }
        addressFilterTimeoutRunnable = runnable
        scanHandler.postDelayed(runnable, ADDRESS_FILTER_TIMEOUT_MS)
    }

    /**
     * A scan still running is stopped, and the new phase starts 200 ms later, provided no other
     * scan has started in the meantime.
     */
    private fun doStartScanPhase(context: Context) {
        // defensive: stop if currently running
        if (isScanning) {
            Timber.tag(TAG).w("⚠️ 检测到正在扫描，先停止")
            stopScan()
            // Small delay before restarting
            Handler(context.mainLooper).postDelayed({
                if (!isScanning) {
                    doStartScanPhaseInternal(context)
                }
            }, 200)
            return
        }
        doStartScanPhaseInternal(context)
    }

    private fun doStartScanPhaseInternal(context: Context) {
        // setLegacy and setReportDelay are wrapped in runCatching, so a failure from either is
        // ignored and the scan starts with the settings that were applied.
        val settings = ScanSettings.Builder()
            // 想更快就 SCAN_MODE_LOW_LATENCY；想省电就 LOW_POWER
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .apply {
                // 按当前相位选择传统/扩展扫描
                runCatching { setLegacy(phaseLegacy) }
                // 批量上报（仅在扩展扫描）
                if (!phaseLegacy) {
                    // A 700 ms report delay makes the stack deliver results in batches through
                    // onBatchScanResults.
                    runCatching { setReportDelay(700) }
                }
            }
            .build()

        if (!phaseLogged) {
            Timber.tag(TAG).i(
                "🔎 开始BLE扫描 (phase=${if (phaseLegacy) "legacy" else "extended"}, reportDelay=${if (phaseLegacy) 0 else 700}ms)"
            )
            phaseLogged = true
        } else {
            Timber.tag(TAG).i("🔁 切换扫描相位 → ${if (phaseLegacy) "legacy" else "extended"}")
        }

        callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = handleOneResult(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                Timber.tag(TAG).d("📦 批量回调: ${results.size}")
                results.forEach { handleOneResult(it) }
            }
            override fun onScanFailed(errorCode: Int) {
                // The scan is marked stopped and the stop time recorded, so a caller retrying at
                // once still meets the minimum interval.
                isScanning = false
                val now = System.currentTimeMillis()
                lastScanStopTime = now   // avoid rapid retry loops

                when (errorCode) {
                    // SCAN_FAILED_SCANNING_TOO_FREQUENTLY / APPLICATION_REGISTRATION_FAILED 等 → 给一点退避时间
                    ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY,
                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                        // Only these two codes set the 6 000 ms backoff; other codes are logged
                        // and reported but set no backoff.
                        scanBackoffUntil = now + SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS
                        Timber.tag(TAG).w(
                            "❌ onScanFailed=$errorCode（扫描过于频繁），退避 ${SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS}ms"
                        )
                    }
                    else -> {
                        Timber.tag(TAG).w("❌ onScanFailed=$errorCode")
                    }
                }
                // No retry is scheduled here; any restart after a scan failure is left to the
                // listener.
                listener?.onScanFailed(errorCode)
            }
        }

        // Apply address filter first if set; otherwise apply UUID filters
        val filters: List<ScanFilter>? = when {
            // The address filter takes priority, so the UUID filters are not used while
            // startScanForAddress is in its filtered window.
            addressFilterTarget != null -> {
                Timber.tag(TAG).i("🔧 ScanFilter.setDeviceAddress(${addressFilterTarget})")
                listOf(ScanFilter.Builder().setDeviceAddress(addressFilterTarget!!).build())
            }
            serviceUuidFilters.isNotEmpty() -> {
                serviceUuidFilters.map { uuid ->
                    ScanFilter.Builder()
                        .setServiceUuid(uuid)
                        .build()
                }.also {
                    Timber.tag(TAG).i("🔧 使用 UUID Filters（${it.size} 个）: ${serviceUuidFilters.joinToString()}")
                }
            }
            else -> null
        }

        try {
            // The scanner comes from startScanInternal. If it is still null, the call does
            // nothing, but isScanning is set to true anyway.
            scanner?.startScan(filters, settings, callback!!)
            isScanning = true
            // If scanning with address filter, schedule fallback in case ScanFilter fails on this stack
            if (addressFilterTarget != null) {
                // Scheduled only after a successful start, so a start that throws leaves no
                // fallback pending.
                scheduleAddressFilterFallback(context)
            }
        } catch (e: IllegalStateException) {
            isScanning = false
            val now = System.currentTimeMillis()
            lastScanStopTime = now
            // A start that throws IllegalStateException is treated as a too-frequent scan and sets
            // the same backoff as onScanFailed.
            scanBackoffUntil = now + SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS
            Timber.tag(TAG).e("❌ 启动扫描失败（可能扫描过于频繁）: ${e.message}，退避 ${SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS}ms")
            // This retry calls startScan, so the address filter and quick mode are dropped for it.
            Handler(context.mainLooper).postDelayed({
                if (!isScanning) {
                    Timber.tag(TAG).i("🔄 退避结束后重试启动扫描")
                    startScan(context)
                }
            }, SCAN_BACKOFF_AFTER_TOO_FREQUENT_MS)
            return
        } catch (e: Exception) {
            isScanning = false
            lastScanStopTime = System.currentTimeMillis()
            // Other exceptions only record the stop time; no backoff is set and no retry is
            // scheduled.
            Timber.tag(TAG).e(e, "%s", "❌ 启动扫描异常: ${e.message}")
            return
        }

        // 定时切换/停止
        val timeout = if (quickScanMode) {
            // In quick mode, each phase lasts 2 000 ms. The address fallback posted at the same
            // time normally restarts the scan first, and that replaces callback, so this timeout
            // then returns; the new full scan then gets its own 2 000 ms window.
            QUICK_FULL_SCAN_TIMEOUT_MS   // stop full scan early if target hasn't shown up
        } else if (phaseLegacy) 6_000L else 14_000L
        val scanCallback = callback
        Handler(context.mainLooper).postDelayed({
            // Only act on the scan that scheduled this timeout
            if (callback !== scanCallback) return@postDelayed
            if (quickScanMode) {
                // Quick full-scan window elapsed; stop
                stopScan()
                return@postDelayed
            }
            // A full scan runs legacy for 6 000 ms. If nothing at all was seen, it switches to
            // extended for 14 000 ms and then stops, for at most 20 s in all. A legacy phase that
            // saw any result stops at 6 s.
            if (phaseLegacy && !anyResultSeen && !isTargetDeviceFound.get()) {
                stopScan() // 先停掉 legacy
                phaseLegacy = false
                phaseLogged = false
                doStartScanPhase(context) // 切到 extended 再扫一轮
            } else {
                stopScan()
            }
        }, timeout)
    }

    /**
     * System stopScan is called only while a scan is marked running. The stop time is recorded on
     * every call, including redundant ones, and that restarts the minimum-interval window.
     */
    fun stopScan() {
        cancelAddressFilterTimeout()
        if (isScanning) {
            callback?.let { scanner?.stopScan(it) }
            Timber.tag(TAG).i("🛑 停止BLE扫描")
        }
        isScanning = false
        lastScanStopTime = System.currentTimeMillis() // Record stop time for interval enforcement
        // Clearing the callback turns any pending phase timeout into a no-op.
        callback = null
        // 保留 scanner，供相位切换/回退重新启动扫描
        // 注意：不清空 addressFilterTarget，供重试/回退逻辑复用
    }

    /**
     * Clears the target, listener and flags, but does not stop a running scan. After this, that
     * scan's results match nothing. The UUID filters, backoff, stop time and phase are left as
     * they are.
     */
    fun resetState() {
        cancelAddressFilterTimeout()
        isTargetDeviceFound.set(false)
        bondedTargetAddress = null
        addressFilterTarget = null
        quickScanMode = false
        listener = null
        anyResultSeen = false
        Timber.tag(TAG).i("🔄 Scanner 状态已重置")
    }
}
