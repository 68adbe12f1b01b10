package com.example.dymestyandroid.logging

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import timber.log.Timber
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.PriorityQueue
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * App client logs: one file per **local calendar day** (`app_yyyyMMdd.log`).
 *
 * Appends **do not open/write the log file on the call thread** – lines are queued and a single
 * writer thread appends them. When [ArrayBlockingQueue.offer] fails, the line is **spilled to disk**
 * (see [SPILL_FILE]) and later drained into the day log.
 *
 * [flush] / [flushPending] enqueue a **barrier** after pending lines (FIFO) and **countDown only
 * after** [forceSyncAllOpenDayFiles]. On timeout the method **returns without** the barrier having
 * run – callers should not assume durability.
 *
 * Day files are fsynced by [forceSyncAllOpenDayFiles] when a barrier is processed, and every
 * [FORCE_EVERY_N_WRITES] appended lines.
 *
 * [installUncaughtExceptionLogger] chains [Thread.setDefaultUncaughtExceptionHandler], queues the
 * trace, then [flushPending] so the writer loop appends before the previous handler runs.
 *
 * **Upload bundle:** main day log merged with `ble_bridge_*.log`, extra text files, and optional
 * **session logcat** capped at [MAX_LOGCAT_AGGREGATE_CHARS]. Merged day logs beyond
 * [MAX_DAY_MAIN_LOG_BYTES] keep only the **tail** (latest bytes). Per extra file at most
 * [MAX_PER_DAY_UPLOAD_BYTES]. Bundles over 50 MiB are rejected.
 *
 * Retention: the oldest day folder kept is **today − 6 days** inclusive (from [LocalDate.now]);
 * older folders are removed.
 */
object ClientDailyLog {

    /**
     * The 45 MiB merged log, the 6 MiB per extra file and the logcat block all share one 50 MiB
     * bundle limit.
     */
    private const val MAX_LOGCAT_AGGREGATE_CHARS = 2_500_000
    private const val DEFAULT_FLUSH_TIMEOUT_MS = 3000L
    private const val MAX_DAY_MAIN_LOG_BYTES = 45L * 1024 * 1024
    private const val MAX_PER_DAY_UPLOAD_BYTES = 6L * 1024 * 1024

    /** [SharedPreferences] — last day yyyyMMdd chosen on the client-log upload screen. */
    private const val UPLOAD_UI_PREFS = "rennorio_client_log_upload_ui"

    private const val KEY_SELECTED_UPLOAD_DAY = "selected_upload_day_yyyyMMdd"

    private const val ROOT = "rennorio_client_logs"

    /** Directory under [ROOT] for queue overflow spill — also used to skip in retention loops. */
    private const val SPILL_DIR = "_spill"

    private const val SPILL_FILE = "pending.lines"

    private const val SPILL_SEP = '\u0001'

    /** fsync after this many successful appends (see [maybeForceFile]). */
    private const val FORCE_EVERY_N_WRITES = 32

    /**
     * Locale.US keeps the digits ASCII. Folder names, file names and sort order all depend on this
     * format.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US)
    private val lineTsFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Holds Application context for IO from any thread. */
    @Volatile
    private var appCtx: Context? = null

    /** Logcat `-T` start time for this session (set once in [init], format of [sessionSinceFmt]). */
    @Volatile
    private var sessionLogcatSinceToken: String? = null

    private val sessionSinceFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * Queue of lines to append. [done] is a barrier: countDown after pending lines drained. Bounded
     * capacity — when full, new lines are **spilled to disk** so a transient burst does not drop logs.
     */
    private class PendingLine(
        val context: Context,
        val day: String,
        val line: String,
        val done: CountDownLatch? = null,
    )

    /** Bounded queue; [ArrayBlockingQueue.offer] rejects when full — see [spillToDisk]. */
    private val writeQueue = ArrayBlockingQueue<PendingLine>(8192)
    /**
     * fileWriteLock serializes day-file appends on the writer thread with drains and syncs on
     * other threads, such as the boot drain and the flushPending fallback.
     */
    private val fileWriteLock = Any()
    private val spillLock = Any()
    private val drainLock = Any()
    private val writerStarted = AtomicBoolean(false)
    private val spillDropCount = AtomicLong(0L)

    /** Lines since last forced fsync of any day file — reduces sync syscalls in bursts. */
    private val writesSinceForce = AtomicLong(0L)

    private fun ensureWriter() {
        /**
         * Only the first caller starts the writer, so there is one writer thread per process.
         */
        if (!writerStarted.compareAndSet(false, true)) return
        /**
         * The thread is a daemon so it never keeps the process alive.
         */
        Thread({
            while (true) {
                // The 200 ms timeout gives the loop idle turns. The spill file is drained only on
                // those turns or when a barrier is processed.
                val item = writeQueue.poll(200, TimeUnit.MILLISECONDS)
                if (item != null) {
                    processItem(item)
                    // Once woken, everything already queued is written without waiting again.
                    while (true) {
                        val next = writeQueue.poll() ?: break
                        processItem(next)
                    }
                } else {
                    appCtx?.let { drainSpill(it) }
                }
            }
        }, "ClientDailyLogWriter").apply { isDaemon = true }.start()
    }

    private fun processItem(item: PendingLine) {
        when {
            // A barrier is the only item with an empty day and an empty line. append always builds
            // a non-empty day and a line ending in a newline, so ordinary lines never match this
            // branch.
            item.done != null && item.day.isEmpty() && item.line.isEmpty() -> {
                try {
                    drainSpill(item.context)
                    // Spill rows are imported before the fsync, so lines that overflowed the queue
                    // are also on disk when a flush caller is released.
                    forceSyncAllOpenDayFiles(item.context)
                } finally {
                    // Counted down in finally, so a waiting flushPending is released even if
                    // draining or syncing throws.
                    item.done.countDown()
                }
            }
            else -> writeLine(item)
        }
    }

    private fun writeLine(item: PendingLine) {
        try {
            if (item.line.isNotEmpty()) {
                synchronized(fileWriteLock) {
                    // IO errors are swallowed, and the line is then lost without any record.
                    runCatching {
                        val f = mainLogFile(item.context, item.day)
                        f.appendText(item.line, Charsets.UTF_8)
                        maybeForceFile(f)
                    }
                }
            }
        } finally {
            item.done?.countDown()
        }
    }

    private fun maybeForceFile(file: File) {
        // The counter is shared by all day files. The 32nd append since the last reset fsyncs
        // whichever file received that append.
        val n = writesSinceForce.incrementAndGet()
        if (n >= FORCE_EVERY_N_WRITES.toLong()) {
            writesSinceForce.set(0L)
            forceSyncFile(file)
        }
    }

    private fun forceSyncFile(file: File) {
        // The isFile check keeps the "rw" open below from creating an empty file.
        if (!file.isFile) return
        runCatching {
            RandomAccessFile(file, "rw").use { raf -> raf.fd.sync() }
        }
    }

    /** fsync today's main log (and reset coalesce counter). */
    private fun forceSyncAllOpenDayFiles(c: Context) {
        val today = LocalDate.now().format(dayFmt)
        // Only today's file is synced here. Lines drained into other day files are synced only
        // through the counter in maybeForceFile.
        synchronized(fileWriteLock) { forceSyncFile(mainLogFile(c, today)) }
        writesSinceForce.set(0L)
    }

    private fun spillDir(c: Context): File =
        File(rootDir(c), SPILL_DIR).apply { mkdirs() }

    private fun spillFile(c: Context): File =
        File(spillDir(c), SPILL_FILE)

    private fun spillToDisk(item: PendingLine) {
        synchronized(spillLock) {
            runCatching {
                val f = spillFile(item.context)
                // Each line of the entry becomes one spill row: the day, SPILL_SEP, the line, then
                // a single newline. drainSpillFile splits each row at the first SPILL_SEP and adds
                // the newline back.
                val line = item.line.trimEnd('\n').split('\n')
                    .joinToString("") { item.day + SPILL_SEP + it + "\n" }
                f.appendText(line, Charsets.UTF_8)
                // Each spilled row is fsynced at once, since it may only be imported much later.
                forceSyncFile(f)
            }.onFailure { e ->
                spillDropCount.incrementAndGet()
                // When the spill also fails, the line is dropped and the running drop count goes
                // to the system log.
                Log.e(
                    "ClientDailyLog",
                    "spill failed; dropping line tag-in-line drops=" + spillDropCount.get() + " err=" + e.message,
                )
            }
        }
    }

    private fun drainSpill(c: Context) {
        val f = spillFile(c)
        // Unlocked fast path for the common empty case; the same check repeats under spillLock
        // below.
        if (!f.isFile || f.length() <= 0) return
        // The spill file is renamed under spillLock. New spills then go to a fresh pending.lines
        // while this thread reads the renamed copy without holding the lock.
        // Only one drain runs at a time, so no drain touches pending.draining while another reads it.
        synchronized(drainLock) {
            val draining = File(f.parentFile, "pending.draining")
            synchronized(spillLock) {
                if (!f.isFile || f.length() <= 0) return
                // A leftover pending.draining is removed first so the rename has a free target.
                if (draining.exists()) draining.delete()
                if (!f.renameTo(draining)) {
                    // When the rename fails, the file is imported in place and truncated afterwards
                    // instead of deleted.
                    drainSpillFile(c, f, truncateAfter = true)
                    return
                }
            }
            drainSpillFile(c, draining, truncateAfter = false)
            runCatching { draining.delete() }
        }
    }

    /**
     * @param truncateAfter when true, truncate [f] after import (path used when rename is not
     * possible). When false, the caller deletes its renamed [f] afterwards.
     */
    private fun drainSpillFile(c: Context, f: File, truncateAfter: Boolean) {
        if (!f.isFile) return
        runCatching {
            f.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { row ->
                    val idx = row.indexOf(SPILL_SEP)
                    // Rows with no separator, or with it at index 0 (an empty day), are skipped.
                    if (idx <= 0) return@forEach
                    val day = row.substring(0, idx)
                    val payload = row.substring(idx + 1)
                    if (day.isBlank() || payload.isBlank()) return@forEach
                    synchronized(fileWriteLock) {
                        mainLogFile(c, day).appendText(payload + "\n", Charsets.UTF_8)
                        maybeForceFile(mainLogFile(c, day))
                    }
                }
            }
            if (truncateAfter) {
                synchronized(spillLock) {
                    FileOutputStream(f, false).use { fos -> fos.channel.truncate(0) }
                }
            }
        }.onFailure { e ->
            Log.e("ClientDailyLog", "drainSpill failed: " + e.message)
        }
    }

    private fun flushPending(c: Context, timeoutMs: Long = DEFAULT_FLUSH_TIMEOUT_MS) {
        ensureWriter()
        val barrier = CountDownLatch(1)
        val appContext = c.applicationContext
        // The offer waits half the timeout, at least 250 ms. A 3000 ms timeout waits 1500 ms; a
        // 100 ms timeout waits 250 ms.
        if (!writeQueue.offer(
                PendingLine(appContext, "", "", barrier),
                (timeoutMs.coerceAtLeast(500L) / 2),
                TimeUnit.MILLISECONDS,
            )
        ) {
            // The queue is still full, so the caller drains the spill and fsyncs on its own thread
            // instead of waiting for the writer.
            drainSpill(c.applicationContext)
            forceSyncAllOpenDayFiles(c.applicationContext)
            barrier.countDown()
            return
        }
        // The await result is not checked, so a timeout returns the same way as a completed flush.
        barrier.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Drains pending log lines to disk (up to [timeoutMs]). Call before opening a log file in the UI.
     */
    fun flush(context: Context, timeoutMs: Long = DEFAULT_FLUSH_TIMEOUT_MS) {
        flushPending(context.applicationContext, timeoutMs)
    }

    /** Start writer + prune + first line (call early from [Application]). */
    fun init(context: Context) {
        val app = context.applicationContext
        appCtx = app
        prune(app)
        ensureWriter()
        // Spill left from an earlier run is imported on its own thread, so init does not wait on
        // that disk IO.
        Thread({ drainSpill(app) }, "ClientDailyLogSpillBoot").apply {
            isDaemon = true
        }.start()
        // A repeated init still prunes and drains but returns here, so the token and the init line
        // are written once per process.
        if (sessionLogcatSinceToken != null) return
        // The token is taken 300 ms before now so the init line and anything just before it fall
        // inside logcat -T. It uses the MM-dd HH:mm:ss.SSS form in the default time zone.
        sessionLogcatSinceToken = sessionSinceFmt.format(Date(System.currentTimeMillis() - 300L))
        append(app, "I", "App", "ClientDailyLog initialized")
    }

    private val uncaughtHookInstalled = AtomicBoolean(false)

    /**
     * Idempotent: queue uncaught traces (same daily log path), then [flushPending] so the writer
     * appends before the **previous** [Thread.UncaughtExceptionHandler] runs.
     */
    fun installUncaughtExceptionLogger(context: Context) {
        if (!uncaughtHookInstalled.compareAndSet(false, true)) return
        val app = context.applicationContext
        appCtx = app
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The compareAndSet above keeps this from being installed twice and chaining to itself.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                Timber.tag("FATAL").e(e, "uncaught thread=%s id=%s", t.name, t.id)
            }
            // Wrapped so a failure while logging still reaches the previous handler.
            runCatching {
                val sw = StringWriter(16_384)
                PrintWriter(sw).use { p ->
                    p.append("thread=").append(t.name).append(" id=").append(t.id.toString())
                        .append('\n')
                    e.printStackTrace(p)
                }
                // 7500-character parts stay under the 8000-character message cap in append, so no
                // part of the trace is cut off.
                sw.toString().chunked(7500).forEach { part ->
                    append(app, "E", "FATAL", part)
                }
                // Each FATAL part already triggers a 1500 ms flush in append. This final flush and
                // fsync run before the previous handler, which may end the process.
                flushPending(app, 1500L)
                forceSyncAllOpenDayFiles(app)
            }
            previous?.uncaughtException(t, e)
        }
    }

    private fun ctxOrNull(): Context? = appCtx

    fun rootDir(c: Context): File = File(c.filesDir, ROOT)

    /**
     * Oldest calendar day to keep in UI and on disk. Anchor: [LocalDate.now], retain **7** calendar
     * day folders: [minusDays(6)].
     */
    private fun oldestDayInclusive(): LocalDate = LocalDate.now().minusDays(6)

    fun prune(c: Context) {
        val root = rootDir(c)
        if (!root.isDirectory) return
        val oldest = oldestDayInclusive()
        // SPILL_DIR and folders whose names do not parse as yyyyMMdd are never deleted here.
        root.listFiles()?.filter { it.isDirectory && it.name != SPILL_DIR }?.forEach { dir ->
            val parsed = runCatching { LocalDate.parse(dir.name, dayFmt) }.getOrNull() ?: return@forEach
            // With today − 6 as the oldest day, 7 folders survive: today and the six before it.
            if (parsed.isBefore(oldest)) {
                dir.deleteRecursively()
            }
        }
    }

    fun mainLogFile(c: Context, yyyyMMdd: String): File {
        val d = File(rootDir(c), yyyyMMdd).also { it.mkdirs() }
        // mainLogFile creates the day folder as a side effect, even when it is only used to check
        // a file's size. bridgeLogFile does not.
        return File(d, "app_$yyyyMMdd.log")
    }

    fun bridgeLogFile(c: Context, yyyyMMdd: String): File =
        File(File(rootDir(c), yyyyMMdd), "ble_bridge_$yyyyMMdd.log")

    /**
     * Append one entry. Safe from any thread: uses [c.applicationContext] or the stored app context.
     * If [c] is null (late native callbacks), uses the registered app context.
     */
    fun append(c: Context?, level: String, tag: String, message: String) {
        // With a null context and no earlier init or installUncaughtExceptionLogger, the entry is
        // dropped.
        val app = c?.applicationContext ?: ctxOrNull() ?: return
        // The day is fixed at append time, so a line queued just before midnight goes to that
        // day's file even if the writer runs after midnight.
        val day = LocalDate.now().format(dayFmt)
        val ts = LocalDateTime.now().format(lineTsFmt)
        // The message is capped at 8000 characters; the prefix and trailing newline are added
        // outside that cap.
        val line = "$ts $level/$tag: ${message.take(8000)}\n"
        ensureWriter()
        val pending = PendingLine(app, day, line, done = null)
        // FATAL lines are flushed at once, waiting at most 1500 ms for the writer.
        if (level == "E" && tag == "FATAL") {
            if (!writeQueue.offer(pending)) spillToDisk(pending)
            flushPending(app, 1500L)
            return
        }
        if (!writeQueue.offer(pending)) {
            spillToDisk(pending)
        }
    }

    /** API / network lines — stored with tag [HTTP] (distinct from bridge file). */
    fun appendApiLine(message: String) {
        append(null, "I", "HTTP", message)
    }

    /** User-visible date label for a [yyyyMMdd] folder name. */
    fun humanDayLabel(yyyyMMdd: String): String =
        runCatching {
            // Names that do not parse are returned unchanged.
            LocalDate.parse(yyyyMMdd, dayFmt).format(DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrDefault(yyyyMMdd)

    /** Day folders with non-empty content (newest first). Uses on-disk state plus pending queue flush. */
    fun availableDaysWithContent(c: Context): List<String> {
        // Blocks the caller for up to the default 3000 ms flush timeout.
        flushPending(c)
        prune(c)
        val oldest = oldestDayInclusive()
        // Keeps only parseable day folders in the window with a non-empty main log. take(7)
        // matches the 7-day retention.
        return rootDir(c).listFiles()?.asSequence()?.filter { it.isDirectory && it.name != SPILL_DIR }
            ?.filter { folder ->
                val parsed = runCatching {
                    LocalDate.parse(folder.name, dayFmt)
                }.getOrNull()
                    ?: return@filter false
                !parsed.isBefore(oldest)
            }
            ?.filter { folder ->
                val f = mainLogFile(c, folder.name)
                f.exists() && f.length() > 0
            }
            ?.map { it.name }?.sortedDescending()?.take(7)?.toList().orEmpty()
    }

    /**
     * True if this can meaningfully feed an export: non-empty [app_*.log], or any other non-empty
     * text file in the day folder (bridge logs, session dumps, etc.).
     */
    private fun dayHasPersistedLogs(c: Context, yyyyMMdd: String): Boolean {
        val main = mainLogFile(c, yyyyMMdd)
        if (main.isFile && main.length() > 0L) return true
        // excludeBridge is false here, so a day with only a bridge log still counts.
        return extraTextFilesInDayDir(c, yyyyMMdd, excludeBridge = false).isNotEmpty()
    }

    /**
     * Same rolling window as [oldestDayInclusive] — newest first — for the client-log upload UI.
     */
    fun loggableDaysInRetentionWindowDescending(c: Context): List<String> {
        flushPending(c)
        prune(c)
        val oldest = oldestDayInclusive()
        var cursor = LocalDate.now()
        val out = ArrayList<String>(7)
        // Walks from today back to the oldest kept day inclusive, which is 7 iterations.
        while (!cursor.isBefore(oldest)) {
            val day = cursor.format(dayFmt)
            if (dayHasPersistedLogs(c, day)) out.add(day)
            cursor = cursor.minusDays(1)
        }
        return out
    }

    private fun uploadUiPrefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(UPLOAD_UI_PREFS, Context.MODE_PRIVATE)

    /** Last day chosen on the upload screen (yyyyMMdd), if any. */
    fun readSavedSelectedUploadDay(c: Context): String? =
        uploadUiPrefs(c).getString(KEY_SELECTED_UPLOAD_DAY, null)?.trim()?.takeIf { it.length == 8 }

    fun saveSelectedUploadDay(c: Context, yyyyMMdd: String) {
        val t = yyyyMMdd.trim()
        if (t.length != 8) return
        uploadUiPrefs(c).edit().putString(KEY_SELECTED_UPLOAD_DAY, t).apply()
    }

    private fun collectMetadataBlock(c: Context, mergeTruncate: String? = null): String {
        val pm = c.packageManager
        val pi = runCatching {
            pm.getPackageInfo(c.packageName, PackageManager.GET_META_DATA)
        }.getOrNull()
        return buildString {
            appendLine("===== device / app metadata =====")
            appendLine("package=${c.packageName}")
            appendLine("pid=${android.os.Process.myPid()}")
            val allPids =
                runCatching {
                    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    val myPkg = c.packageName
                    // Secondary processes are named package:suffix. The main process sorts first,
                    // then the rest by name.
                    am?.runningAppProcesses
                        ?.filter { p ->
                            p.processName == myPkg || p.processName.startsWith("$myPkg:")
                        }
                        ?.distinctBy { it.pid }
                        ?.sortedWith(
                            compareBy(
                                { it.processName != myPkg },
                                { it.processName },
                            ),
                        )
                        ?.joinToString(";") { "${it.pid}|${it.processName}" }
                }.getOrNull()
            appendLine("app_logcat_pids=${allPids.orEmpty()}")
            appendLine("versionName=${pi?.versionName}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appendLine("versionCode=${pi?.longVersionCode}")
            } else {
                @Suppress("DEPRECATION")
                appendLine("versionCode=${pi?.versionCode}")
            }
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine("model=${Build.MODEL}")
            appendLine("brand=${Build.BRAND}")
            appendLine("manufacturer=${Build.MANUFACTURER}")
            appendLine("fingerprint=${Build.FINGERPRINT}")
            appendLine("display=${Build.DISPLAY}")
            appendLine("session_logcat_since=${sessionLogcatSinceToken ?: "(unknown)"}")
            if (mergeTruncate != null) appendLine("merged_day_log_truncate=$mergeTruncate")
            appendLine()
        }
    }

    /** Text logs under the day folder other than main + optional bridge (session dumps, etc.). */
    private fun extraTextFilesInDayDir(
        c: Context,
        yyyyMMdd: String,
        excludeBridge: Boolean = false,
    ): List<File> {
        val dayFolder = File(rootDir(c), yyyyMMdd)
        if (!dayFolder.isDirectory) return emptyList()
        val mainName = "app_$yyyyMMdd.log"
        val bridgeName = "ble_bridge_$yyyyMMdd.log"
        return dayFolder.listFiles()
            ?.filter { f ->
                f.isFile &&
                    f.length() > 0L &&
                    (f.name.endsWith(".log", ignoreCase = true) || f.name.endsWith(".txt", ignoreCase = true)) &&
                    !f.name.equals(mainName, ignoreCase = true) &&
                    !(excludeBridge && f.name.equals(bridgeName, ignoreCase = true))
            }
            ?.sortedBy { it.name }
            .orEmpty()
    }

    private fun runLogcatChunk(args: List<String>): String =
        runCatching {
            // stderr is merged into the returned text, so logcat's own error messages appear in
            // the output.
            val p = ProcessBuilder(listOf("/system/bin/logcat") + args).redirectErrorStream(true).start()
            p.inputStream.bufferedReader(Charsets.UTF_8).use { br -> br.readText() }
        }.getOrElse { "(logcat failed: ${it.message})\n" }

    /** Merged text buffers for one pid; [sinceToken] narrows default+similar buffers (Android logcat -T). */
    private fun captureMainMergedLogcatForPid(pid: String, sinceToken: String?): String {
        val since = sinceToken
        if (since != null) {
            val narrowed =
                runLogcatChunk(
                    listOf(
                        "-d",
                        "-v",
                        "threadtime",
                        "-T",
                        since,
                        "--pid=$pid",
                        "-t",
                        "500000",
                    ),
                )
            // runLogcatChunk marks exceptions with this prefix; the capture is then retried
            // without -T.
            if (!narrowed.startsWith("(logcat failed")) {
                return narrowed
            }
        }
        return runLogcatChunk(listOf("-d", "-v", "threadtime", "--pid=$pid", "-t", "500000"))
    }

    private fun captureCrashLogcatForPid(pid: String, sinceToken: String?): String {
        if (sinceToken != null) {
            val n =
                runLogcatChunk(
                    listOf(
                        "-d",
                        "-b",
                        "crash",
                        "-v",
                        "threadtime",
                        "-T",
                        sinceToken,
                        "--pid=$pid",
                        "-t",
                        "80000",
                    ),
                )
            if (!n.startsWith("(logcat failed")) return n
            return runLogcatChunk(
                listOf(
                    "-d",
                    "-b",
                    "crash",
                    "-v",
                    "threadtime",
                    "--pid=$pid",
                    "-t",
                    "50000",
                ),
            )
        }
        return runLogcatChunk(
            listOf(
                "-d",
                "-b",
                "crash",
                "-v",
                "threadtime",
                "--pid=$pid",
                "-t",
                "50000",
            ),
        )
    }

    /**
     * Session logcat only (this process’ pids, optionally `-T` since init). Used inside the full
     * upload bundle as `logcat_this_app_session`.
     */
    private fun captureSessionProcessLogcatOnly(c: Context): String {
        val since = sessionLogcatSinceToken
        val myPkg = c.packageName
        val procInfos: List<ActivityManager.RunningAppProcessInfo> =
            when (val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager) {
                null -> emptyList()
                else ->
                    am.runningAppProcesses
                        .orEmpty()
                        .filter { p ->
                            p.processName == myPkg || p.processName.startsWith("$myPkg:")
                        }
                        .sortedWith(
                            compareBy(
                                { it.processName != myPkg },
                                { it.processName },
                            ),
                        )
                        .distinctBy { it.pid }
            }
        val targets: List<Pair<Int, String>> =
            if (procInfos.isEmpty()) {
                // With no process info, only this process's pid is captured.
                listOf(android.os.Process.myPid() to myPkg)
            } else {
                procInfos.map { it.pid to it.processName }
            }
        return targets.flatMap { (pid, name) ->
            val pidS = pid.toString()
            listOf(
                "=== logcat pid=$pid process=$name since session (default+merged) ===\n" +
                    captureMainMergedLogcatForPid(pidS, since),
                "=== logcat pid=$pid process=$name crash buffer (session) ===\n" +
                    captureCrashLogcatForPid(pidS, since),
            )
        }
            .joinToString("\n\n")
            .take(MAX_LOGCAT_AGGREGATE_CHARS)
    }

    private fun copyFilePrefixToStream(
        out: FileOutputStream,
        src: File,
        maxBytes: Long,
    ) {
        if (maxBytes <= 0L || !src.isFile) return
        var n = 0L
        src.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (n < maxBytes) {
                val read = input.read(buf)
                if (read <= 0) break
                // Callers pass at most 45 MiB, so the remaining room fits in an Int.
                val room = (maxBytes - n).toInt()
                val w = minOf(room, read)
                out.write(buf, 0, w)
                n += w
                // A partial write means the limit was reached.
                if (w < read) break
            }
        }
    }

    /**
     * When [src] is larger than [maxBytes], only the **last** [maxBytes] bytes are copied (newest
     * lines), starting after the first newline in that window for line alignment, when possible.
     */
    private fun copyFileTailToStream(
        out: FileOutputStream,
        src: File,
        maxBytes: Long,
    ) {
        if (maxBytes <= 0L || !src.isFile) return
        val fileLen = src.length()
        if (fileLen <= maxBytes) {
            copyFilePrefixToStream(out, src, fileLen)
            return
        }
        // Skips to the last maxBytes bytes. A 50 MiB file with a 45 MiB limit skips 5 MiB.
        src.inputStream().use { input ->
            val toSkip = fileLen - maxBytes
            var skipped = 0L
            while (skipped < toSkip) {
                val delta = input.skip(toSkip - skipped)
                if (delta <= 0L) break
                skipped += delta
            }
            // Byte-align: drop partial line at chunk start.
            while (true) {
                val b = input.read()
                // 10 is '\n'. That byte never occurs inside a multi-byte UTF-8 sequence, so the
                // tail starts on a character boundary and comes out a little under maxBytes.
                if (b == -1 || b == 10) break
            }
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                out.write(buf, 0, n)
            }
        }
    }

    /**
     * Merge multiple **sorted-by-time** log streams into [outFile] by line prefix timestamp
     * ([append] uses `yyyy-MM-dd HH:mm:ss.SSS`). Lines shorter than that prefix take the key of the
     * previous line in their source (or sort last when there is none); ties use
     * input order (source index, then line order within the source).
     */
    private fun mergeLogFilesByTimestamp(files: List<File>, outFile: File): Long {
        if (files.isEmpty()) {
            outFile.writeText("")
            return 0L
        }
        val sources = ArrayList<Src>(files.size)
        data class MergeCursor(val ts: String, val line: String, val sourceIndex: Int, val seq: Long)
        try {
            for (f in files) {
                if (!f.isFile || f.length() <= 0L) continue
                sources.add(Src(f.bufferedReader(Charsets.UTF_8, bufferSize = 65536)))
            }
            if (sources.isEmpty()) {
                outFile.writeText("")
                return 0L
            }
            // Ties on timestamp fall back to source index, then to the per-source sequence, which
            // keeps the merge stable.
            val pq = PriorityQueue<MergeCursor>(
                compareBy(MergeCursor::ts, MergeCursor::sourceIndex, MergeCursor::seq),
            )
            fun readNext(srcIndex: Int): MergeCursor? {
                val ent = sources[srcIndex]
                val line = ent.reader.readLine() ?: return null
                // 23 is the length of yyyy-MM-dd HH:mm:ss.SSS. Its fields are fixed-width and
                // zero-padded, so string order equals time order. The all-9s key sorts after every
                // real timestamp.
                val tsKey = if (line.length >= 23) {
                    line.substring(0, 23)
                } else {
                    ent.lastTs ?: "9999-99-99 99:99:99.999"
                }
                ent.lastTs = tsKey
                // seq is read before it is incremented, so the first line of each source gets 0.
                val s = ent.seq++
                return MergeCursor(tsKey, line, srcIndex, s)
            }
            for (i in sources.indices) {
                readNext(i)?.let { pq.add(it) }
            }
            FileOutputStream(outFile, false).use { out ->
                val nl = "\n".toByteArray(Charsets.UTF_8)
                while (pq.isNotEmpty()) {
                    val head = pq.poll() ?: break
                    out.write(head.line.toByteArray(Charsets.UTF_8))
                    out.write(nl)
                    readNext(head.sourceIndex)?.let(pq::add)
                }
                runCatching { out.fd.sync() }
            }
            // This byte length decides tail truncation in buildUploadLogFile.
            return outFile.length()
        } finally {
            for (ent in sources) {
                runCatching { ent.reader.close() }
            }
        }
    }

    private data class Src(
        val reader: BufferedReader,
        var seq: Long = 0L,
        var lastTs: String? = null,
    )

    /**
     * One export file per **day** (main log timestamp-merge + bridge + extras + session logcat
     * block).
     */
    fun buildUploadLogFile(c: Context, yyyyMMdd: String): File? {
        flushPending(c)
        prune(c)
        val main = mainLogFile(c, yyyyMMdd)
        val bridge = bridgeLogFile(c, yyyyMMdd)
        /**
         * The bridge log is merged with the main log here, and the extras below exclude it, so it
         * appears only once.
         */
        val hasMain = main.isFile && main.length() > 0L
        val hasBridge = bridge.isFile && bridge.length() > 0L
        val extras = extraTextFilesInDayDir(c, yyyyMMdd, excludeBridge = true)
        /**
         * Session logcat is not tied to the day. A bundle is therefore built for a day with no
         * files, as long as logcat is non-blank.
         */
        val logcat = captureSessionProcessLogcatOnly(c).trim().takeIf { it.isNotBlank() }
        if (!hasMain && !hasBridge && extras.isEmpty() && logcat.isNullOrBlank()) return null
        var mergedFile: File? = null
        var truncateHdr: String? = null
        try {
            val toMerge = buildList {
                if (hasMain) add(main)
                if (hasBridge) add(bridge)
            }
            mergedFile =
                if (toMerge.isNotEmpty()) {
                    // The millisecond suffix gives each build its own file; it is deleted in the
                    // finally block.
                    File(c.cacheDir, "merged-day-$yyyyMMdd-${System.currentTimeMillis()}.log")
                } else {
                    null
                }
            val mergedBytes =
                if (mergedFile != null) {
                    mergeLogFilesByTimestamp(toMerge, mergedFile)
                } else {
                    0L
                }
            if (mergedFile != null) {
                truncateHdr =
                    when {
                        // "tail" above 45 MiB, "none" for a non-empty merge under it, and null for
                        // an empty merge, which leaves the header line out of the metadata.
                        mergedBytes > MAX_DAY_MAIN_LOG_BYTES -> "tail"
                        mergedBytes > 0L -> "none"
                        else -> null
                    }
            }
            val out =
                File(c.cacheDir, "client-log-$yyyyMMdd-${System.currentTimeMillis()}.log")
            FileOutputStream(out, false).use { fos ->
                fos.write(collectMetadataBlock(c, truncateHdr).toByteArray(Charsets.UTF_8))
                fos.write("===== upload scope day=$yyyyMMdd =====\n\n".toByteArray(Charsets.UTF_8))
                if (mergedFile != null && mergedFile.isFile && mergedFile.length() > 0L) {
                    fos.write("----- BEGIN merged_day_log -----\n".toByteArray(Charsets.UTF_8))
                    // The else branch is reached only when the merge is at most 45 MiB, so the
                    // whole file is copied.
                    when (truncateHdr) {
                        "tail" ->
                            copyFileTailToStream(fos, mergedFile, MAX_DAY_MAIN_LOG_BYTES)
                        else ->
                            copyFilePrefixToStream(fos, mergedFile, MAX_DAY_MAIN_LOG_BYTES)
                    }
                    fos.write("\n----- END merged_day_log -----\n\n".toByteArray(Charsets.UTF_8))
                }
                val begin = "----- BEGIN logcat_this_app_session -----\n".toByteArray(Charsets.UTF_8)
                val end = "\n----- END logcat_this_app_session -----\n".toByteArray(Charsets.UTF_8)
                val logcatMarkerBytes = if (logcat.isNullOrBlank()) 0L else (begin.size + end.size).toLong()
                for (f in extras) {
                    val head = "----- BEGIN ${f.name} -----\n".toByteArray(Charsets.UTF_8)
                    val tail = "\n----- END ${f.name} -----\n\n".toByteArray(Charsets.UTF_8)
                    // Each extra also fits in what is left of the 50 MiB bundle limit.
                    val room = 50L * 1024 * 1024 - out.length() - head.size - tail.size - logcatMarkerBytes
                    if (room <= 0L) break
                    fos.write(head)
                    copyFilePrefixToStream(fos, f, minOf(MAX_PER_DAY_UPLOAD_BYTES, room))
                    fos.write(tail)
                }
                if (!logcat.isNullOrBlank()) {
                    fos.write(begin)
                    fos.flush()
                    // The size is read from the file after the begin marker. It counts the
                    // metadata, the merged log, the extras and the marker.
                    val usedSoFar = out.length()
                    // Logcat fills what is left of the 50 MiB bundle limit.
                    val budget = (50L * 1024 * 1024 - usedSoFar - end.size)
                    // With 46 MiB already written, the budget is 50 MiB − 46 MiB − 41 bytes for
                    // the end marker.
                    val max = budget.coerceAtLeast(0L).toInt()
                    if (max > 0) {
                        val lb = logcat.toByteArray(Charsets.UTF_8)
                        // This budget counts UTF-8 bytes, while MAX_LOGCAT_AGGREGATE_CHARS counts
                        // characters.
                        fos.write(lb, 0, minOf(max, lb.size))
                    }
                    fos.write(end)
                }
                runCatching { fos.fd.sync() }
            }
            val size = out.length()
            // An empty bundle or one over 50 MiB is deleted, and null is returned.
            if (!out.isFile || size == 0L || size > 50L * 1024 * 1024) {
                out.delete()
                Log.w(
                    "ClientDailyLog",
                    "buildUploadLogFile rejected day=$yyyyMMdd hasMain=$hasMain " +
                        "hasBridge=$hasBridge extras=${extras.size} logcatChars=${logcat?.length ?: 0}",
                )
                return null
            }
            Log.i(
                "ClientDailyLog",
                "buildUploadLogFile day=$yyyyMMdd outBytes=$size mergedBytes=$mergedBytes " +
                    "truncate=$truncateHdr extras=${extras.size} logcatChars=${logcat?.length ?: 0}",
            )
            // Logged after the bundle is written, so this line lands in today's log but not in
            // this bundle.
            append(
                c,
                "I",
                "ClientLogUpload",
                "build day=$yyyyMMdd outBytes=$size mergedBytes=$mergedBytes " +
                    "truncate=$truncateHdr extras=${extras.size} logcatChars=${logcat?.length ?: 0}",
            )
            return out
        } finally {
            // The merged temp file is always removed, including on an early return or an
            // exception. The returned bundle belongs to the caller.
            mergedFile?.delete()
        }
    }
}
