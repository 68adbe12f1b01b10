/*
 * Test helper: the Rennorio AI Glasses as a device, on Robolectric's Bluetooth shadows. It stands
 * in for the real glasses the app talks to over classic Bluetooth (bonded, A2DP + headset
 * connected) and over BLE GATT (service F000: the app writes commands to F002, the glasses answer
 * with notifications on F001). It answers the commands the app sends from the state it keeps:
 *   TX 55 AA len cmd data chk (chk: XOR or sum, both accepted)   RX 55 BB len cmd payload sum
 *   0x00 device type · 0x01 MAC · 0x02 battery L/R · 0x03 version major/minor · 0x04 volume L/R ·
 *   0x05 privacy L/R · 0x06/0x07 translation mode on/off (echoed) · 0x08/0x09 record start/stop
 *   (the app's ACK or request; no answer).
 * The record button sends 0x08 (start) or 0x09 (stop) on every link. Battery and privacy changes
 * are pushed as notifications. RSSI reads answer [rssi]. Scans see the glasses through [advertise].
 * Every GATT link the app opens to the glasses' address (connectGatt on the adapter's cached
 * BluetoothDevice) is taken over when it is made; its callbacks are delivered on the main looper,
 * so tests idle the looper (shadowOf(getMainLooper()).idle()) to let the exchange run.
 * Code that asks for the headset/A2DP proxies more than once (BleMonitor, BleManager) needs
 * @Config(shadows = [KeptProfileProxies::class]): Robolectric forgets a proxy once it is closed.
 */
package com.example.dymestyandroid.testing

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter

/** As the system does, a closed profile proxy leaves the profile's other clients theirs. */
@Implements(BluetoothAdapter::class)
class KeptProfileProxies : ShadowBluetoothAdapter() {
    @Implementation
    override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile?) = Unit
}

class Glasses(
    val mac: String = "A4:C1:38:5E:01:2B",
    val name: String = "Rennorio AI Glasses",
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    // ---- the state the glasses keep ----
    var deviceType = 0x00 // TWS
    var batteryLeft = 80
        private set
    var batteryRight = 76
        private set
    var versionMajor = 1
    var versionMinor = 1
    var volumeLeft = 8
    var volumeRight = 8
    var privacyLeft = false
        private set
    var privacyRight = false
        private set
    var rssi = -55
        set(value) {
            field = value
            links.forEach { shadowOf(it.gatt).setRssi(value) }
        }
    /** Whether the glasses are recording (record button, or the app's 0x08/0x09). */
    var recording = false
        private set
    /** In range and powered: new links connect, and scans see the glasses. */
    var inRange = true
        private set

    /** Every command the app sent, in order (cmd byte and its data). */
    val received: MutableList<Pair<Int, ByteArray>> = java.util.Collections.synchronizedList(mutableListOf())

    lateinit var device: BluetoothDevice
        private set
    private lateinit var adapter: BluetoothAdapter
    private val main = Handler(Looper.getMainLooper())
    private val links = mutableListOf<Link>()
    private val scansSeen = mutableSetOf<ScanCallback>()

    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        var connected = false

        init {
            notify.addDescriptor(
                BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            service.addCharacteristic(write)
            service.addCharacteristic(notify)
            notify.value = ByteArray(0)
        }

        fun send(frame: ByteArray) {
            if (!connected) return
            notify.value = frame
            // As the stack does: one call; its default hands on to the older form.
            app.onCharacteristicChanged(gatt, notify, frame)
        }
    }

    /** The callback the app gave connectGatt, with the glasses listening to its writes. */
    private inner class Wire(private val link: () -> Link?, private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            link()?.connected = newState == BluetoothProfile.STATE_CONNECTED
            app.onConnectionStateChange(gatt, status, newState)
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        @Deprecated("framework")
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            app.onCharacteristicRead(gatt, c, status)
        }
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, c, value, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val written = c.value?.copyOf()
            app.onCharacteristicWrite(gatt, c, status)
            val l = link()
            if (l != null && c.uuid == WRITE_UUID && written != null) main.post { onCommand(l, written) }
        }
        @Deprecated("framework")
        override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            app.onDescriptorRead(gatt, d, status)
        }
        override fun onDescriptorRead(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) =
            app.onDescriptorRead(gatt, d, status, value)
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, d, status)
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
        override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)
    }

    /**
     * Puts the glasses next to the phone: Bluetooth on, the permissions the app asks for granted,
     * the glasses bonded and connected over classic Bluetooth (headset + A2DP), and GATT links to
     * them taken over.
     */
    fun install(context: Context): Glasses {
        val app = context.applicationContext as Application
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onNewLink(gatt) }
        shadowOf(adapter).setBondedDevices(setOf(device))
        setClassicConnected(true)
        return this
    }

    /** Classic Bluetooth (headset + A2DP) to the glasses up or down. */
    fun setClassicConnected(on: Boolean) {
        val state = if (on) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        if (on) shadowOf(headset).addConnectedDevice(device)
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        if (on) shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, state)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, state)
        shadowOf(device).setConnected(on)
    }

    private fun onNewLink(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val appCallback = shadow.gattCallback ?: return
        var link: Link? = null
        shadow.setGattCallback(Wire({ link }, appCallback))
        val l = Link(gatt, appCallback)
        link = l
        links += l
        shadow.addDiscoverableService(l.service)
        shadow.allowCharacteristicNotification(l.notify)
        shadow.setRssi(rssi)
        // The link comes up (or fails) after connectGatt has returned, as the stack reports it.
        main.post {
            val cb = shadow.gattCallback ?: return@post
            if (inRange) {
                cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            } else {
                cb.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
    }

    private fun onCommand(link: Link, frame: ByteArray) {
        if (frame.size < 5 || frame[0] != 0x55.toByte() || frame[1] != 0xAA.toByte()) return
        val length = frame[2].toInt() and 0xFF
        if (frame.size < 3 + length || length < 2) return
        val body = frame.copyOfRange(0, 2 + length)
        val chk = frame[2 + length].toInt() and 0xFF
        val xor = body.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) } and 0xFF
        val sum = body.sumOf { it.toInt() and 0xFF } and 0xFF
        if (chk != xor && chk != sum) return
        val cmd = frame[3].toInt() and 0xFF
        val data = frame.copyOfRange(4, 2 + length)
        received += cmd to data
        when (cmd) {
            0x00 -> link.send(frame(0x00, deviceType))
            0x01 -> link.send(frame(0x01, *macBytes()))
            0x02 -> link.send(frame(0x02, batteryLeft, batteryRight))
            0x03 -> link.send(frame(0x03, versionMajor, versionMinor))
            0x04 -> link.send(frame(0x04, volumeLeft, volumeRight))
            0x05 -> link.send(frame(0x05, if (privacyLeft) 1 else 0, if (privacyRight) 1 else 0))
            0x06, 0x07 -> link.send(frame(cmd, 0x00))
            0x08 -> recording = true
            0x09 -> recording = false
        }
    }

    private fun macBytes(): IntArray = mac.split(':').map { it.toInt(16) }.toIntArray()

    /** A notification frame: 55 BB len cmd payload sum (len counts cmd, payload and sum). */
    fun frame(cmd: Int, vararg payload: Int): ByteArray {
        val body = byteArrayOf(0x55, 0xBB.toByte(), (payload.size + 2).toByte(), cmd.toByte()) +
            ByteArray(payload.size) { payload[it].toByte() }
        return body + (body.sumOf { it.toInt() and 0xFF } and 0xFF).toByte()
    }

    /** Sends a frame on every connected link (as the glasses push it). */
    fun notifyAll(frame: ByteArray) {
        main.post { links.forEach { it.send(frame) } }
    }

    /** The record button: starts (0x08) or stops (0x09) a recording. */
    fun pressRecordButton() {
        recording = !recording
        notifyAll(frame(if (recording) 0x08 else 0x09))
    }

    fun setBattery(left: Int, right: Int) {
        batteryLeft = left
        batteryRight = right
        notifyAll(frame(0x02, left, right))
    }

    fun setPrivacy(left: Boolean, right: Boolean) {
        privacyLeft = left
        privacyRight = right
        notifyAll(frame(0x05, if (left) 1 else 0, if (right) 1 else 0))
    }

    /** Out of range (or powered off): every link drops, classic goes down, scans stop seeing them. */
    fun leave() {
        inRange = false
        main.post {
            links.filter { it.connected }.forEach { l ->
                val cb = shadowOf(l.gatt).gattCallback ?: return@forEach
                cb.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
        setClassicConnected(false)
    }

    /** Back in range: classic reconnects; new links and scans find the glasses again. */
    fun comeBack() {
        inRange = true
        setClassicConnected(true)
    }

    /** The links the app has opened to the glasses that are up. */
    fun connectedLinks(): Int = links.count { it.connected }

    /** Lets the app's running BLE scans see the glasses' advertisement (once per scan). */
    fun advertise() {
        if (!inRange) return
        val scanner = adapter.bluetoothLeScanner ?: return
        @Suppress("DEPRECATION")
        val result = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(scanner).addScanResult(result)
        shadowOf(scanner).scanCallbacks.filter { scansSeen.add(it) }.forEach { cb ->
            main.post { cb.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result) }
        }
    }

    private object ScanSettingsCallbackType {
        const val ALL_MATCHES = 1 // ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    }
}
