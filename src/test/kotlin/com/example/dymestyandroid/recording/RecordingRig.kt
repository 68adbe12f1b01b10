package com.example.dymestyandroid.recording

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.NavControllerHolder
import java.time.Duration
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import com.rennorio.stubs.backend.BackendState
import com.rennorio.stubs.backend.RecordingFile
import com.rennorio.stubs.backend.RecordingState
import com.rennorio.stubs.backend.StoredAudio
import com.rennorio.stubs.backend.recordings
import java.io.File
import java.time.Instant
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import com.example.dymestyandroid.data.recordings.AppDatabase
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.RecordingUploadManager
import kotlinx.coroutines.flow.MutableStateFlow
import com.rennorio.blebridge.ble.BleConnectionManager
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** MediaStore's Downloads as far as an export uses it: insert, write the bytes, clear IS_PENDING. */
class Downloads : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private val dir by lazy { File(context!!.cacheDir, "public-downloads").apply { mkdirs() } }

    fun file(id: Long) = File(dir, id.toString())
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        // The bytes go to a file of ours (Robolectric's file descriptors do not close on Java 17+).
        return ContentUris.withAppendedId(uri, id).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file(id)) }
        }
    }
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values ?: return 0) ?: return 0
        return 1
    }
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}

/**
 * The phone's microphone and the services the recording page starts, under Robolectric: the
 * microphone (AudioRecord) hears a tone, the AAC encoder passes its PCM through, and what the
 * muxer wrote is reported by the media readers as an AAC track of [durationMs]. [pump] hands every
 * started service intent to its service, created once, as the system would.
 */
class RecordingRig : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    var durationMs = 65_000L

    /**
     * The upload and download managers are process-wide objects: each test's app starts them anew
     * (no context, no tasks), as a new process would.
     */
    private fun freshManagers() {
        for (obj in listOf(RecordingUploadManager, DownloadManager)) {
            obj.javaClass.declaredFields.forEach { f ->
                f.isAccessible = true
                val v = f.get(obj)
                when {
                    f.name == "appContext" -> f.set(obj, null)
                    v is MutableMap<*, *> -> v.clear()
                    v is MutableStateFlow<*> && v.value is Map<*, *> -> (v as MutableStateFlow<Any>).value = emptyMap<Any, Any>()
                    v is MutableStateFlow<*> && v.value is List<*> -> (v as MutableStateFlow<Any>).value = emptyList<Any>()
                }
            }
        }
    }

    /** The services end with the test, as the app's process would. */
    override fun after() {
        freshManagers()
        BleConnectionManager.disconnect()
        DeviceInfoManager.clear()
        FirmwareUpdateChecker.hide()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        // The app's Room database is a process singleton: each test's app has its own.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { f ->
            (f.get(null) as AppDatabase?)?.close()
            f.set(null, null)
        }
    }

    override fun before() {
        freshManagers()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                for (k in 0 until len) a[off + k] = (6000 * sin(2 * PI * 440 * (n++) / 48_000.0)).toInt().toShort()
                return len
            }
        })
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(8192, 64) { input: ByteBuffer, output: ByteBuffer ->
                // One small coded frame per buffer of PCM.
                output.put(ByteArray(minOf(input.remaining() / 64, output.remaining())) { 1 })
                input.position(input.limit())
            },
        )
    }

    /** The phone is online (Robolectric's network has no INTERNET capability). */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the service intents the app has started since the last call. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** The system ends the running service [cls] (its process dies) and later creates it again. */
    fun restart(cls: Class<out Service>) {
        services.remove(cls.name)!!.destroy()
        services[cls.name] = Robolectric.buildService(cls).create()
    }

    /** The recordings directory of the recording service. */
    fun recordingsDir(): File = File(app.getExternalFilesDir(null), "recordings")

    /** Makes every recorded file readable as an AAC track of [durationMs]. */
    fun describeFiles(dir: File = recordingsDir()) {
        dir.listFiles()?.forEach { describe(it, durationMs) }
    }

    fun describe(f: File, ms: Long) {
        val source = DataSource.toDataSource(f.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1)
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000)
        ShadowMediaExtractor.addTrack(source, format, ByteArray(1024))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
    }

    /** The public Downloads collection (MediaStore), which Robolectric lacks: what was exported. */
    fun installDownloads(): Downloads =
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)

    /**
     * A 16 kHz mono WAV of [words] one-second tones with a second of quiet after each, in the
     * recordings directory, as a finished recording would lie there.
     */
    fun wav(name: String, words: Int = 3): File {
        val f = File(recordingsDir().apply { mkdirs() }, name)
        f.writeBytes(wavBytes(words))
        describe(f, words * 2000L)
        return f
    }

    private fun wavBytes(words: Int): ByteArray {
        val pcm = java.io.ByteArrayOutputStream()
        var n = 0
        repeat(words) {
            repeat(32_000) { k ->
                val v = if (k < 16_000) (8000 * sin(2 * PI * 440 * n / 16_000.0)).toInt() else 0
                pcm.write(v and 0xFF); pcm.write((v shr 8) and 0xFF); n++
            }
        }
        val data = pcm.toByteArray()
        val head = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return head.array() + data
    }

    /** A transcribed recording [name].wav of the user's in the cloud, in the folder coded [folder]. */
    fun cloud(state: BackendState, uid: Long, name: String, folder: String = RecordingState.DEFAULT_FOLDER): RecordingFile {
        val rec = state.recordings()
        val id = state.nextId()
        val key = "recordings/$uid/$id/$name.wav"
        rec.objects[key] = StoredAudio(key, uid, "$name.wav", 6, 1, "sig$id", Instant.now().plusSeconds(3600))
            .apply { bytes = wavBytes(3); contentType = "audio/wav" }
        return RecordingFile(id, uid, "op_$id", "$name.wav", key, folder, 6, 1, "en").also {
            it.transcribeStatus = "done"
            rec.files[it.operationId] = it
        }
    }

    /** What the bridge sends when a recording is finished: the app files it (RecordIngestReceiver). */
    fun ingest(f: File, durationMs: Long = words(f) * 2000L) {
        app.sendBroadcast(
            Intent("com.rennorio.dymestyandroid.action.INGEST_RECORD").setPackage(app.packageName)
                .putExtra("filePath", f.absolutePath).putExtra("durationMs", durationMs)
                .putExtra("sizeBytes", f.length()).putExtra("source", "ble-bridge"),
        )
    }

    private fun words(f: File) = (f.length() - 44) / 64_000
}

/** Waits for [cond] with the main looper running; on a timeout prints what the screen shows. */
fun ComposeTestRule.until(ms: Long = 10_000, step: () -> Unit = {}, cond: () -> Boolean) = try {
    waitUntil(ms) { step(); shadowOf(Looper.getMainLooper()).idle(); cond() }
} catch (e: ComposeTimeoutException) {
    println("SCREEN: route=" + NavControllerHolder.navController?.currentDestination?.route + " " + texts())
    throw e
}

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Taps [text] once it shows, after the click debounce (it counts from the clock's start). */
fun ComposeTestRule.tap(text: String) {
    until { shown(text) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    onNodeWithText(text).performClick()
}

/** From `main` to the recordings tab (the tab bar's icons carry no text). */
fun ComposeTestRule.openRecordingsTab(defaultFolder: String) {
    until { NavControllerHolder.navController?.currentDestination?.route == "main" }
    runOnUiThread { NavControllerHolder.navController!!.getBackStackEntry("main").savedStateHandle["switch_tab"] = 1 }
    until { shown(defaultFolder) }
}

private fun ComposeTestRule.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[d] $it" }
        n.children.forEach { walk(it) }
    }
    onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
    return out
}
