/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core + com.qualcomm.qti.libraries.upgrade),
 * which no registry serves. Only the members the app calls (ota/GaiaOTAManager.kt,
 * ota/GaiaOTAConnectionSubscriber.kt). The real library speaks GAIA to the glasses over Bluetooth;
 * this one keeps the link and the upgrade as a plain state machine, driven by what the app calls:
 * - connect(address) links to a device the adapter has bonded (adapter on), publishing CONNECTING
 *   then CONNECTED; disconnect() publishes DISCONNECTED; reconnect() links again to the last address.
 * - startUpgrade(image) runs INITIALISATION, UPLOAD (progress 0..100), VALIDATION, REBOOT; the device
 *   then restarts (the link drops, RECONNECTING) and can be reached again after REBOOT_MS; once the app
 *   has reconnected it runs VERIFICATION, COMPLETE and END (EndType.COMPLETE). abort() ends it ABORTED;
 *   no reconnection within RECONNECT_WINDOW_MS publishes RECONNECTION_TIME_OUT and ends it ABORTED.
 * Subscribers get their callbacks in order on the library's publisher thread (ExecutionType.BACKGROUND)
 * or on the main thread (ExecutionType.UI).
 */
package com.qualcomm.qti.gaiaclient.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.Device
import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager
import com.qualcomm.qti.gaiaclient.core.publications.core.ExecutionType
import com.qualcomm.qti.gaiaclient.core.publications.core.Subscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.ConnectionSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.upgrade.UpgradeHelper
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.data.EndType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object GaiaClientService {
    @Volatile
    private var appContext: Context? = null
    private val link = GaiaLink()

    /** Sets the library up; the transport and the upgrade helper need it. */
    @JvmStatic
    fun prepare(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getTransportManager(): TransportManager {
        checkNotNull(appContext) { "GaiaClientService.prepare() has not been called" }
        return link
    }

    @JvmStatic
    fun getPublicationManager(): PublicationManager = link

    @JvmStatic
    fun getUpgradeHelper(): UpgradeHelper {
        checkNotNull(appContext) { "GaiaClientService.prepare() has not been called" }
        return link
    }
}

private const val STEP_MS = 50L
private const val UPLOAD_CHUNKS = 20
private const val REBOOT_MS = 1_000L
private const val RECONNECT_WINDOW_MS = 60_000L

private class GaiaLink : TransportManager, PublicationManager, UpgradeHelper {
    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private val publisher = Executors.newSingleThreadExecutor { r -> Thread(r, "gaia-publisher").apply { isDaemon = true } }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    override var device: Device? = null
        private set

    @Volatile private var context: Context? = null
    @Volatile private var lastAddress: String? = null
    @Volatile private var rebootUntilMs = 0L
    @Volatile private var upgradeThread: Thread? = null
    @Volatile private var abortRequested = false

    // ---- publications ----
    override fun subscribe(subscriber: Subscriber) {
        if (!subscribers.contains(subscriber)) subscribers.add(subscriber)
    }

    override fun unsubscribe(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    private inline fun <reified T : Subscriber> publish(crossinline call: (T) -> Unit) {
        subscribers.filterIsInstance<T>().forEach { s ->
            val task = Runnable { call(s) }
            if (s.getExecutionType() == ExecutionType.UI) mainHandler.post(task) else publisher.execute(task)
        }
    }

    private fun state(d: Device, s: ConnectionState) = publish<ConnectionSubscriber> { it.onConnectionStateChanged(d, s) }
    private fun error(d: Device, r: BluetoothStatus) = publish<ConnectionSubscriber> { it.onConnectionError(d, r) }
    private fun upgradeState(s: UpgradeState) = publish<UpgradeSubscriber> { it.onUpgradeState(s) }

    // ---- transport ----
    override fun connect(context: Context, address: String): Boolean {
        this.context = context.applicationContext ?: context
        val target = Device(address)
        if (!reachable(address)) {
            error(target, BluetoothStatus.CONNECTION_FAILED)
            state(target, ConnectionState.DISCONNECTED)
            return false
        }
        lastAddress = address
        return link(address)
    }

    override fun disconnect() {
        val d = device ?: return
        state(d, ConnectionState.DISCONNECTING)
        device = null
        state(d, ConnectionState.DISCONNECTED)
    }

    override fun reconnect(): Boolean {
        val address = lastAddress ?: return false
        if (device != null) return true
        if (System.currentTimeMillis() < rebootUntilMs || !reachable(address)) return false
        return link(address)
    }

    private fun link(address: String): Boolean {
        if (device?.bluetoothAddress == address) return true
        val d = Device(address)
        state(d, ConnectionState.CONNECTING)
        device = d
        state(d, ConnectionState.CONNECTED)
        return true
    }

    /** The adapter is on and has bonded the device (GAIA runs over the bonded link). */
    @SuppressLint("MissingPermission")
    private fun reachable(address: String): Boolean {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return false
        val ctx = context ?: return false
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return false
        return try {
            adapter.isEnabled && adapter.bondedDevices.orEmpty().any { it.address.equals(address, ignoreCase = true) }
        } catch (e: SecurityException) {
            false
        }
    }

    // ---- upgrade ----
    override fun startUpgrade(context: Context, image: ByteArray) {
        this.context = context.applicationContext ?: context
        val fail = when {
            upgradeThread?.isAlive == true -> UpgradeFail.ALREADY_RUNNING
            device == null -> UpgradeFail.NOT_CONNECTED
            image.isEmpty() -> UpgradeFail.FILE_EMPTY
            else -> null
        }
        if (fail != null) {
            publish<UpgradeSubscriber> { it.onUpgradeError(fail) }
            return
        }
        abortRequested = false
        upgradeThread = Thread({ runUpgrade() }, "gaia-upgrade").apply { isDaemon = true; start() }
    }

    override fun abort() {
        abortRequested = true
    }

    private fun runUpgrade() {
        upgradeState(UpgradeState.INITIALISATION)
        Thread.sleep(STEP_MS)
        upgradeState(UpgradeState.UPLOAD)
        for (i in 1..UPLOAD_CHUNKS) {
            if (stopped()) return
            Thread.sleep(STEP_MS)
            val percent = i * 100.0 / UPLOAD_CHUNKS
            publish<UpgradeSubscriber> { it.onUploadProgress(percent) }
        }
        upgradeState(UpgradeState.VALIDATION)
        Thread.sleep(STEP_MS)
        if (stopped()) return
        upgradeState(UpgradeState.REBOOT)
        Thread.sleep(STEP_MS)
        // The device restarts with the new image: the link drops until it is back.
        val before = device ?: Device(lastAddress.orEmpty())
        rebootUntilMs = System.currentTimeMillis() + REBOOT_MS
        device = null
        state(before, ConnectionState.DISCONNECTED)
        upgradeState(UpgradeState.RECONNECTING)
        val deadline = System.currentTimeMillis() + RECONNECT_WINDOW_MS
        while (device == null) {
            if (abortRequested) return end(EndType.ABORTED)
            if (System.currentTimeMillis() > deadline) {
                error(before, BluetoothStatus.RECONNECTION_TIME_OUT)
                return end(EndType.ABORTED)
            }
            Thread.sleep(100)
        }
        upgradeState(UpgradeState.VERIFICATION)
        Thread.sleep(STEP_MS)
        upgradeState(UpgradeState.COMPLETE)
        end(EndType.COMPLETE)
    }

    /** True (and the upgrade ended) when it was aborted or the link dropped. */
    private fun stopped(): Boolean {
        if (abortRequested) {
            end(EndType.ABORTED)
            return true
        }
        if (device == null) {
            publish<UpgradeSubscriber> { it.onUpgradeError(UpgradeFail.CONNECTION_LOST) }
            end(EndType.ABORTED)
            return true
        }
        return false
    }

    private fun end(type: EndType) {
        if (type == EndType.ABORTED) upgradeState(UpgradeState.ABORTED)
        publish<UpgradeSubscriber> { it.onUpgradeEnd(type) }
        upgradeState(UpgradeState.END)
    }
}
