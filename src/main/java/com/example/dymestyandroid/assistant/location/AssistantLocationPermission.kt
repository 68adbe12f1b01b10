/*
 * Turns the location permission, the OS location toggle and a live or cached position fix into
 * DeviceLocationPayload snapshots for the assistant. authorizeThenLocateIfNeeded checks the toggle
 * and permission first. It may return NeedsPermissionPrompt so the caller can show the system
 * dialog and call again with the answer; otherwise it runs requestSingleFix under a 20-second
 * deadline. requestSingleFix tries fused-provider stages through CoLocation, then a
 * LocationManager network request, and falls back to cached fixes at most two minutes old. Every
 * result is built by makeSnapshot, and one LocateTrace per attempt gathers stage results for a
 * single summary log line.
 */
package com.example.dymestyandroid.assistant.location

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.example.dymestyandroid.ui.hasLocationPermissions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.patloew.colocation.CoLocation
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Resolves [DeviceLocationPayload] snapshots for the assistant from Android runtime permissions,
 * the OS location settings and a staged fix acquisition.
 */
object AssistantLocationPermission {
    /**
     * Timber tag for every log line in this object, including the ones LocateTrace.record writes.
     */
    private const val TAG = "AssistantLocationPerm"

    // ── Acquisition budget ────────────────────────────────────────────────
    /** Max wall time for a single locate attempt. */
    private const val LOCATE_TIMEOUT_MS = 20_000L

    /** getCurrentLocation(HIGH_ACCURACY) stage cap. */
    private const val GET_CURRENT_HA_MAX_MS = 5_000L

    /** requestLocationUpdates(HIGH_ACCURACY) short burst cap. */
    private const val UPDATES_HA_MAX_MS = 4_000L

    /** getCurrentLocation(BALANCED) stage cap. */
    private const val GET_CURRENT_BALANCED_MAX_MS = 6_000L

    /** requestLocationUpdates(BALANCED) short burst cap. */
    private const val UPDATES_BALANCED_MAX_MS = 5_000L

    /** Accept cached fixes up to 2 minutes old. */
    private const val MAX_UPDATE_AGE_MS = 2 * 60_000L
    /**
     * Caps the diagnostic settings check. It runs after requestSingleFix records its start time,
     * so up to these 2 seconds come out of the shared 20-second budget.
     */
    private const val SETTINGS_CHECK_TIMEOUT_MS = 2_000L
    const val SCREEN_OFF_DECLINE_TIMEOUT_MS: Long = 5_000L

    // ── CoLocation: fused pipeline (Google Play Services) ─────────────────

    private fun priorityLabel(priority: Int): String = when (priority) {
        // Labels only feed log lines; a priority value n that is not listed is printed as "pn".
        Priority.PRIORITY_HIGH_ACCURACY -> "HA"
        Priority.PRIORITY_BALANCED_POWER_ACCURACY -> "BALANCED"
        Priority.PRIORITY_LOW_POWER -> "LOW"
        Priority.PRIORITY_PASSIVE -> "PASSIVE"
        else -> "p$priority"
    }

    /**
     * Same check as currentPermissionCode; both delegate to hasLocationPermissions.
     */
    fun isAuthorizedForWhenInUse(ctx: Context): Boolean = hasLocationPermissions(ctx)

    fun currentPermissionCode(ctx: Context): String =
        if (hasLocationPermissions(ctx)) {
            "GRANTED"
        } else {
            "DENIED"
        }

    /** True when the OS location master toggle is on (API 28+ [LocationManager.isLocationEnabled]). */
    fun isLocationServicesEnabled(ctx: Context): Boolean {
        // A missing LocationManager counts as services disabled, so authorizeThenLocateIfNeeded
        // reports SERVICES_DISABLED.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return runCatching {
            // Before API 28 the switch counts as on when either the GPS or the network provider is
            // enabled. Any exception from the system service yields false through getOrDefault.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        }.getOrDefault(false)
    }

    /**
     * False while the screen is off or the keyguard is locked.
     * Caller can use [makeScreenOffDeclinedSnapshot] in that case.
     */
    fun isDeviceInteractiveForPermissionPrompt(ctx: Context): Boolean {
        val app = ctx.applicationContext
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager or KeyguardManager does not block the prompt; only a service that
        // reports non-interactive or locked does.
        if (pm != null && !pm.isInteractive) return false
        val km = app.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (km != null && km.isKeyguardLocked) return false
        return true
    }

    /**
     * Either a finished payload, or a request that the caller show the system permission dialog
     * and then call authorizeThenLocateIfNeeded again with the user's answer in
     * permissionJustResolved.
     */
    sealed class ResolveResult {
        data class Snapshot(val payload: DeviceLocationPayload) : ResolveResult()

        /**
         * Caller must request [android.Manifest.permission.ACCESS_FINE_LOCATION] (and coarse) via
         * the system permission dialog.
         */
        data object NeedsPermissionPrompt : ResolveResult()
    }

    /**
     * @param permissionJustResolved null = check current permission; true = user allowed in the
     * system dialog (expect fine/coarse now granted); false = user denied in the system dialog.
     */
    suspend fun authorizeThenLocateIfNeeded(
        ctx: Context,
        permissionJustResolved: Boolean? = null,
        bumpRevision: Boolean = true,
    ): ResolveResult {
        val app = ctx.applicationContext
        // Services are checked before permission, so a disabled toggle is reported as
        // SERVICES_DISABLED with the real permission code even before any prompt.
        if (!isLocationServicesEnabled(app)) {
            Timber.tag(TAG).i("location auto-flow servicesDisabled")
            return ResolveResult.Snapshot(
                makeSnapshot(
                    app,
                    currentPermissionCode(app),
                    "SERVICES_DISABLED",
                    bumpRevision = bumpRevision,
                ),
            )
        }
        // true falls through to the re-check below. A dialog result of "allowed" whose grant is
        // not actually present still ends as DENIED, not as another prompt request.
        when (permissionJustResolved) {
            false -> {
                Timber.tag(TAG).i("location auto-flow permissionDenied (user denied prompt)")
                return ResolveResult.Snapshot(
                    makeSnapshot(
                        app,
                        "DENIED",
                        "NOT_REQUESTED",
                        bumpRevision = bumpRevision,
                    ),
                )
            }
            true -> Unit
            null -> {
                // Only the null case can return NeedsPermissionPrompt; an explicit false answer
                // never asks for the dialog again.
                if (!hasLocationPermissions(app)) {
                    Timber.tag(TAG).i("location auto-flow needs system permission prompt")
                    return ResolveResult.NeedsPermissionPrompt
                }
            }
        }

        if (!hasLocationPermissions(app)) {
            Timber.tag(TAG).i("location auto-flow permissionDenied")
            return ResolveResult.Snapshot(
                makeSnapshot(
                    app,
                    "DENIED",
                    "NOT_REQUESTED",
                    bumpRevision = bumpRevision,
                ),
            )
        }

        // The flat-still flag only shows up in the environment log and the trace summary. Any
        // exception from PhoneFlatStillMonitor is read as false.
        val locateTrace = LocateTrace().apply {
            flatStill = runCatching { PhoneFlatStillMonitor.isFlatStill() }.getOrDefault(false)
        }
        logLocateEnvironment(app, flatStill = locateTrace.flatStill)
        Timber.tag(TAG).i("location auto-flow requestLocation timeout=%dms", LOCATE_TIMEOUT_MS)
        // The result is null in two cases: the 20-second deadline cancelled requestSingleFix, or
        // requestSingleFix returned null after every stage and its own cache reads missed. Both
        // cases go on to the cache retry below.
        val timedOut = withTimeoutOrNull(LOCATE_TIMEOUT_MS) {
            requestSingleFix(app, locateTrace)
        }
        if (timedOut != null) {
            Timber.tag(TAG).i(
                "%s",
                "location resolve → AVAILABLE hasCoords=true acc=${timedOut.accuracy}" +
                    " provider=${timedOut.provider} ageMs=${locationAgeMs(timedOut)} ${locateTrace.summary()}",
            )
            // A Location.accuracy of 0 or less becomes null, so no accuracy is reported;
            // makeSnapshot applies the same filter again.
            return ResolveResult.Snapshot(
                makeAvailableSnapshot(
                    ctx = app,
                    latitude = timedOut.latitude,
                    longitude = timedOut.longitude,
                    accuracyMeters = timedOut.accuracy.toDouble().takeIf { it > 0 },
                    bumpRevision = bumpRevision,
                ),
            )
        }
        // Final cache retry after the acquisition deadline.
        readCachedFix(app, stagePrefix = "postTimeout/cache", trace = locateTrace)?.let { cached ->
            Timber.tag(TAG).i(
                "%s",
                "location resolve → AVAILABLE via cache hasCoords=true acc=${cached.accuracy}" +
                    " provider=${cached.provider} ageMs=${locationAgeMs(cached)} ${locateTrace.summary()}",
            )
            // The post-timeout cache read records into the same locateTrace, so its postTimeout
            // stages also appear in the summary logged above.
            return ResolveResult.Snapshot(
                makeAvailableSnapshot(
                    ctx = app,
                    latitude = cached.latitude,
                    longitude = cached.longitude,
                    accuracyMeters = cached.accuracy.toDouble().takeIf { it > 0 },
                    bumpRevision = bumpRevision,
                ),
            )
        }
        // Reached only when no stage and no cache read produced a fix. Permission is known to be
        // granted here because of the checks above.
        Timber.tag(TAG).w(
            "%s",
            "location resolve → TIMEOUT permission=GRANTED" +
                " hasCoords=false (acquisition failed within ${LOCATE_TIMEOUT_MS}ms) ${locateTrace.summary()}",
        )
        // The TIMEOUT status makes makeSnapshot drop every coordinate field.
        return ResolveResult.Snapshot(
            makeSnapshot(
                app,
                "GRANTED",
                "TIMEOUT",
                bumpRevision = bumpRevision,
            ),
        )
    }

    /**
     * Reports NOT_DETERMINED because the prompt was never shown, not refused. Unlike the main
     * flow, it does not look at location services or the current permission.
     */
    fun makeScreenOffDeclinedSnapshot(
        ctx: Context,
        bumpRevision: Boolean = true,
    ): DeviceLocationPayload {
        Timber.tag(TAG).i("location auto-flow screen_off_timeout")
        return makeSnapshot(
            ctx.applicationContext,
            "NOT_DETERMINED",
            "NOT_REQUESTED",
            bumpRevision = bumpRevision,
        )
    }

    /**
     * Always GRANTED and AVAILABLE. capturedAtEpochMs defaults to wall-clock time at this call,
     * which is when the snapshot is built, not when the fix was taken.
     */
    fun makeAvailableSnapshot(
        ctx: Context,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double? = null,
        bumpRevision: Boolean = true,
        capturedAtEpochMs: Long = System.currentTimeMillis(),
    ): DeviceLocationPayload =
        makeSnapshot(
            ctx = ctx,
            permission = "GRANTED",
            status = "AVAILABLE",
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            bumpRevision = bumpRevision,
            capturedAtEpochMs = capturedAtEpochMs,
        )

    /**
     * Every snapshot in this object is built here, so each call with bumpRevision true advances
     * the store's revision exactly once.
     */
    fun makeSnapshot(
        ctx: Context,
        permission: String,
        status: String,
        latitude: Double? = null,
        longitude: Double? = null,
        accuracyMeters: Double? = null,
        bumpRevision: Boolean = true,
        capturedAtEpochMs: Long? = null,
    ): DeviceLocationPayload {
        // bumpRevision true calls AssistantLocationContextStore.bumpRevision for the revision;
        // false reads currentRevision and leaves the store's revision unchanged.
        val revision = if (bumpRevision) {
            AssistantLocationContextStore.bumpRevision(ctx)
        } else {
            AssistantLocationContextStore.currentRevision(ctx)
        }
        // Coordinates, accuracy, datum and capture time are only reported for AVAILABLE.
        val wantCoords = status == "AVAILABLE"
        // Example: status TIMEOUT with latitude 1.0 passed in still gives null latitude,
        // longitude, accuracy, datum and capture time. Status AVAILABLE with accuracy 0.0 keeps
        // the coordinates but drops the accuracy.
        return DeviceLocationPayload(
            permission,
            status,
            latitude.takeIf { wantCoords },
            longitude.takeIf { wantCoords },
            accuracyMeters.takeIf { wantCoords && it != null && it > 0 },
            "WGS84".takeIf { wantCoords },
            revision,
            if (wantCoords) {
                // A null capturedAtEpochMs falls back to the current wall-clock time.
                formatLocationCapturedAt(capturedAtEpochMs ?: System.currentTimeMillis())
            } else {
                null
            },
        )
    }

    /** Per-stage trace + flat-still flag of one locate attempt, surfaced via [summary]. */
    internal class LocateTrace {
        /**
         * Labels are appended in call order, so the summary lists stages in the order they ran.
         * One trace belongs to one locate attempt, whose calls run one after another.
         */
        private val _stages = mutableListOf<String>()
        var flatStill: Boolean = false
        /**
         * Stays settings_unchecked when the attempt returns from the first cache probe, because
         * requestSingleFix sets it only after that probe.
         */
        var settingsLabel: String = "settings_unchecked"
        val stages: List<String> get() = _stages

        fun record(stage: String, failReason: String?) {
            // A null or blank reason means success. For example, record("lm/NETWORK", null) stores
            // "lm/NETWORK:ok", while record("cache/gps", "cache_stale") stores
            // "cache/gps:cache_stale".
            val label = if (failReason.isNullOrBlank()) "$stage:ok" else "$stage:$failReason"
            _stages += label
            if (!failReason.isNullOrBlank()) {
                Timber.tag(TAG).i("location stage=$stage end failReason=$failReason")
            } else {
                Timber.tag(TAG).i("location stage=$stage end failReason=ok")
            }
        }

        /**
         * Example: "stages=[cache/co/getLast:cache_miss,cache/network:cache_miss]
         * settings=settings_ok flatStill=false".
         */
        fun summary(): String =
            "stages=[${stages.joinToString(",")}] settings=$settingsLabel flatStill=$flatStill"
    }

    /** Single INFO line with permission, provider and Play Services state. */
    private fun logLocateEnvironment(ctx: Context, flatStill: Boolean) {
        val fine = androidx.core.content.ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = androidx.core.content.ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val gps = runCatching { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true }.getOrDefault(false)
        val net = runCatching { lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true }.getOrDefault(false)
        // Same rule as isLocationServicesEnabled; before API 28 it reuses the gps and network
        // flags read above.
        val osEnabled = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm?.isLocationEnabled == true
            else gps || net
        }.getOrDefault(false)
        // A throw from the Play Services check is logged as SERVICE_MISSING. The result is only
        // logged and never changes which stages run.
        val gmsStatus = runCatching {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
        }.getOrElse { ConnectionResult.SERVICE_MISSING }
        val gmsOk = gmsStatus == ConnectionResult.SUCCESS
        Timber.tag(TAG).i(
            "%s",
            "location env fine=$fine coarse=$coarse locationEnabled=$osEnabled gps=$gps network=$net " +
                "gmsOk=$gmsOk gmsCode=$gmsStatus flatStill=$flatStill fused=true pipeline=CoLocation",
        )
    }

    private fun locationAgeMs(loc: Location): Long {
        // Both timestamps come from the elapsed-realtime clock, so wall-clock changes do not
        // affect the age. A fix taken 150,000,000,000 ns ago is 150,000 ms old and is stale
        // against the 120,000 ms limit. Negative differences clamp to 0.
        val elapsedNs = SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos
        return (elapsedNs / 1_000_000L).coerceAtLeast(0L)
    }

    /**
     * Either permission alone is enough for true.
     */
    fun hasFineOrCoarse(ctx: Context): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            androidx.core.content.ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Staged acquisition pipeline (CoLocation / FusedLocationProviderClient, then LocationManager).
     *
     * All stages share a single [LOCATE_TIMEOUT_MS] wall-clock budget; once it is spent the
     * cache is read instead. Emits a stage trace into [trace].
     */
    internal suspend fun requestSingleFix(
        ctx: Context,
        trace: LocateTrace,
    ): Location? {
        val co = CoLocation.from(ctx)
        val startedAt = SystemClock.elapsedRealtime()
        // The budget is measured from just before the first cache probe, so the probe and the
        // settings check spend it too. If the settings check takes 2 s and the stages take 6, 5
        // and 5 s, then 2 s remain. HA updates gets min(2000, 4000) = 2000 ms, and the NETWORK
        // stage is never reached.
        fun remainingMs(): Long = (LOCATE_TIMEOUT_MS - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L)

        // Pre-flight 1: cache probe; any fix younger than MAX_UPDATE_AGE_MS
        // short-circuits the whole chain.
        val preCached = readCachedFix(ctx, co = co, stagePrefix = "cache", trace = trace)
        if (preCached != null) return preCached

        // Pre-flight 2: diagnose Settings precondition (labels only — never used for fallback).
        trace.settingsLabel = checkLocationSettingsLabel(co)
        Timber.tag(TAG).i("location settings diag ${trace.settingsLabel}")

        // (1) getCurrentLocation(BALANCED).
        val balanced = awaitCoCurrent(co, Priority.PRIORITY_BALANCED_POWER_ACCURACY, minOf(remainingMs(), GET_CURRENT_BALANCED_MAX_MS), stage = "co/getCurrent/BALANCED")
        trace.record("co/getCurrent/BALANCED", balanced.failReason)
        balanced.location?.let { return it }
        // Each stage returns its fix at once. A spent budget goes straight to a cache read instead
        // of starting the next stage with no time.
        if (remainingMs() <= 0L) return readCachedFix(ctx, co = co, stagePrefix = "cacheAfterBudget", trace = trace)

        // (2) requestLocationUpdates(BALANCED) short burst.
        val balancedUpdates = awaitCoUpdate(co, Priority.PRIORITY_BALANCED_POWER_ACCURACY, minOf(remainingMs(), UPDATES_BALANCED_MAX_MS), stage = "co/updates/BALANCED")
        trace.record("co/updates/BALANCED", balancedUpdates.failReason)
        balancedUpdates.location?.let { return it }
        if (remainingMs() <= 0L) return readCachedFix(ctx, co = co, stagePrefix = "cacheAfterBudget", trace = trace)

        // (3) getCurrentLocation(HIGH_ACCURACY).
        val ha = awaitCoCurrent(co, Priority.PRIORITY_HIGH_ACCURACY, minOf(remainingMs(), GET_CURRENT_HA_MAX_MS), stage = "co/getCurrent/HA")
        trace.record("co/getCurrent/HA", ha.failReason)
        ha.location?.let { return it }
        if (remainingMs() <= 0L) return readCachedFix(ctx, co = co, stagePrefix = "cacheAfterBudget", trace = trace)

        // (4) requestLocationUpdates(HIGH_ACCURACY) short burst.
        val haUpdates = awaitCoUpdate(co, Priority.PRIORITY_HIGH_ACCURACY, minOf(remainingMs(), UPDATES_HA_MAX_MS), stage = "co/updates/HA")
        trace.record("co/updates/HA", haUpdates.failReason)
        haUpdates.location?.let { return it }
        if (remainingMs() <= 0L) return readCachedFix(ctx, co = co, stagePrefix = "cacheAfterBudget", trace = trace)

        // (5) LocationManager.NETWORK with whatever budget is left.
        val network = awaitLmNetworkFix(ctx, remainingMs(), stage = "lm/NETWORK")
        trace.record("lm/NETWORK", network.failReason)
        network.location?.let { return it }

        return readCachedFix(ctx, co = co, stagePrefix = "cacheFinal", trace = trace)
    }

    private suspend fun checkLocationSettingsLabel(co: CoLocation): String {
        // The request is built only to ask whether settings allow BALANCED location; no updates
        // are started from it.
        val req = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1000L).build()
        // When withTimeoutOrNull yields null the label is settings_blocked check_timeout, and a
        // failed Result becomes settings_blocked throw=<class>. Every outcome is a label only.
        val outcome = withTimeoutOrNull(SETTINGS_CHECK_TIMEOUT_MS) {
            runCatching { co.checkLocationSettings(req) }
        } ?: return "settings_blocked check_timeout"
        return outcome
            .map {
                when (it) {
                    CoLocation.SettingsResult.Satisfied -> "settings_ok"
                    is CoLocation.SettingsResult.Resolvable -> "settings_blocked resolvable statusCode=${it.exception.statusCode}"
                    is CoLocation.SettingsResult.NotResolvable -> {
                        // A status code appears only when the exception is an ApiException;
                        // otherwise the exception's class name is logged.
                        val apiEx = it.exception as? com.google.android.gms.common.api.ApiException
                        val code = apiEx?.statusCode
                        if (code != null) "settings_blocked statusCode=$code msg=${it.exception.message}"
                        else "settings_blocked type=${it.exception.javaClass.simpleName} msg=${it.exception.message}"
                    }
                }
            }
            .getOrElse { ex -> "settings_blocked throw=${ex.javaClass.simpleName}" }
    }

    private suspend fun readCachedFix(
        ctx: Context,
        co: CoLocation = CoLocation.from(ctx),
        stagePrefix: String,
        trace: LocateTrace?,
    ): Location? {
        // First try the fused last-location cache.
        val coStage = "$stagePrefix/co/getLast"
        // A fused hit is returned only if it is fresh. A stale one is logged, recorded as
        // cache_stale and discarded, and the LocationManager caches are tried next.
        val coOutcome = awaitCoLastKnown(co, stage = coStage)
        val coLast = coOutcome.location
        val coFail = coOutcome.failReason
        if (coLast != null) {
            if (locationAgeMs(coLast) <= MAX_UPDATE_AGE_MS) {
                trace?.record(coStage, null)
                return coLast
            }
            val staleReason = "cache_stale"
            Timber.tag(TAG).i("location stage=$coStage failReason=$staleReason ${summarizeFix(coLast)}")
            trace?.record(coStage, staleReason)
        } else {
            trace?.record(coStage, coFail ?: "cache_miss")
        }

        // Then the LocationManager per-provider caches; the freshest recent fix wins.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // The order only affects log and trace order, since every provider is checked. Example:
        // network 90 s old, gps 30 s old, passive 150 s old. Passive is stale, gps is newer than
        // network, so gps is returned.
        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        var best: Location? = null
        for (provider in providers) {
            val stage = "$stagePrefix/$provider"
            val enabled = runCatching { lm != null && lm.isProviderEnabled(provider) }.getOrDefault(false)
            // Any exception from getLastKnownLocation, such as a SecurityException, is treated as
            // a cache miss.
            val loc = runCatching { lm?.getLastKnownLocation(provider) }.getOrNull()
            if (loc == null) {
                Timber.tag(TAG).i("location stage=$stage failReason=cache_miss enabled=$enabled")
                trace?.record(stage, "cache_miss")
                continue
            }
            val age = locationAgeMs(loc)
            if (age > MAX_UPDATE_AGE_MS) {
                val staleReason = "cache_stale"
                Timber.tag(TAG).i(
                    "location stage=$stage failReason=$staleReason ${summarizeFix(loc)} enabled=$enabled",
                )
                trace?.record(stage, staleReason)
                continue
            }
            Timber.tag(TAG).i("location stage=$stage hit ${summarizeFix(loc)} enabled=$enabled")
            trace?.record(stage, null)
            // The comparison is strict, so when timestamps are equal the provider earlier in the
            // list is kept.
            if (best == null || loc.elapsedRealtimeNanos > best.elapsedRealtimeNanos) {
                best = loc
            }
        }
        if (best == null) {
            Timber.tag(TAG).i("location stage=$stagePrefix failReason=cache_all_miss")
        }
        return best
    }

    /** Outcome of one acquisition stage: a fix, or the reason there is none. */
    private data class StageOutcome(val location: Location?, val failReason: String?)

    private suspend fun awaitCoLastKnown(co: CoLocation, stage: String): StageOutcome {
        Timber.tag(TAG).i("location stage=$stage start")
        return try {
            val loc = co.getLastLocation()
            if (loc == null) {
                Timber.tag(TAG).i("location stage=$stage success_null")
                StageOutcome(null, "cache_miss")
            } else {
                Timber.tag(TAG).i("location stage=$stage hit ${summarizeFix(loc)}")
                StageOutcome(loc, null)
            }
        } catch (thrown: CancellationException) {
            // Rethrowing lets the outer withTimeoutOrNull cancel the attempt, since its timeout is
            // a CancellationException. Every other exception becomes an api_failure reason.
            throw thrown
        } catch (thrown: Exception) {
            val reason = formatApiFailure(thrown)
            Timber.tag(TAG).w(thrown, "location stage=$stage $reason")
            StageOutcome(null, reason)
        }
    }

    private suspend fun awaitCoCurrent(
        co: CoLocation,
        priority: Int,
        timeoutMs: Long,
        stage: String,
    ): StageOutcome {
        // A zero or negative budget skips the call entirely and reports stage_timeout without
        // contacting the provider.
        if (timeoutMs <= 0L) {
            val reason = "stage_timeout"
            Timber.tag(TAG).i("location stage=$stage skip timeoutMs=0 failReason=$reason")
            return StageOutcome(null, reason)
        }
        Timber.tag(TAG).i("location stage=$stage start priority=${priorityLabel(priority)} timeoutMs=$timeoutMs")
        // fail starts as stage_timeout, so that is what gets reported when withTimeoutOrNull
        // cancels the call before anything is set. A completed call replaces it with stage_null or
        // an api_failure reason.
        var fail: String? = "stage_timeout"
        var fix: Location? = null
        val done = withTimeoutOrNull(timeoutMs) {
            try {
                val loc = co.getCurrentLocation(priority)
                if (loc == null) {
                    fail = "stage_null"
                } else {
                    fix = loc
                }
            } catch (thrown: CancellationException) {
                // Rethrowing keeps both the inner stage timeout and outer cancellation working;
                // catching it as a plain Exception would record it as an api_failure.
                throw thrown
            } catch (thrown: Exception) {
                fail = formatApiFailure(thrown)
                Timber.tag(TAG).w(thrown, "location stage=$stage $fail")
            }
            true
        } ?: false
        // done is false only when the inner timeout fired; this logs that case once.
        if (!done && fix == null && fail == "stage_timeout") {
            Timber.tag(TAG).i("location stage=$stage stage_timeout")
        }
        return StageOutcome(fix, if (fix != null) null else (fail ?: "stage_timeout"))
    }

    private suspend fun awaitCoUpdate(
        co: CoLocation,
        priority: Int,
        timeoutMs: Long,
        stage: String,
    ): StageOutcome {
        if (timeoutMs <= 0L) {
            val reason = "stage_timeout"
            Timber.tag(TAG).i("location stage=$stage skip timeoutMs=0 failReason=$reason")
            return StageOutcome(null, reason)
        }
        Timber.tag(TAG).i("location stage=$stage start priority=${priorityLabel(priority)} timeoutMs=$timeoutMs")
        var fail: String? = "stage_timeout"
        var fix: Location? = null
        // setMaxUpdates(1) and setDurationMillis(timeoutMs) end the request on the provider side
        // after one fix or when the stage budget runs out, matching the local timeout.
        val request = LocationRequest.Builder(priority, 1000L)
            .setMaxUpdates(1)
            .setDurationMillis(timeoutMs)
            // Accept the first reading instead of waiting for an accurate one.
            .setWaitForAccurateLocation(false)
            .build()
        val done = withTimeoutOrNull(timeoutMs) {
            try {
                // first() stops collecting after the first emitted location, which cancels the
                // updates flow.
                fix = co.getLocationUpdates(request).first()
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                fail = formatApiFailure(thrown)
                Timber.tag(TAG).w(thrown, "location stage=$stage $fail")
            }
            true
        } ?: false
        // A timed-out updates stage is reported as updates_no_fix rather than stage_timeout, which
        // sets it apart from getCurrent stages in the trace, for example
        // "co/updates/HA:updates_no_fix".
        if (!done && fix == null && fail == "stage_timeout") {
            fail = "updates_no_fix"
            Timber.tag(TAG).i("location stage=$stage updates_no_fix")
        }
        val failReason = if (fix != null) null else (fail ?: "updates_no_fix")
        if (fix == null) Timber.tag(TAG).i("location stage=$stage end failReason=$failReason")
        return StageOutcome(fix, failReason)
    }

    private suspend fun awaitLmNetworkFix(
        ctx: Context,
        timeoutMs: Long,
        stage: String,
    ): StageOutcome {
        if (timeoutMs <= 0L) {
            // Unlike the fused stages, a zero budget here is reported as lm_network_timeout.
            val reason = "lm_network_timeout"
            Timber.tag(TAG).i("location stage=$stage skip timeoutMs=0 failReason=$reason")
            return StageOutcome(null, reason)
        }

        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            val reason = "request_throw type=IllegalState msg=no_LocationManager"
            Timber.tag(TAG).w("location stage=$stage failReason=request_throw msg=no_LocationManager")
            return StageOutcome(null, reason)
        }

        val enabled = runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        Timber.tag(TAG).i(
            "location stage=$stage start provider=NETWORK enabled=$enabled timeoutMs=$timeoutMs",
        )
        // A disabled network provider ends the stage at once with the same reason as a real
        // timeout, so only the start log shows enabled=false.
        if (!enabled) {
            val reason = "lm_network_timeout"
            return StageOutcome(null, reason)
        }

        var loc: Location? = null
        var reason: String? = null
        // The value of withTimeoutOrNull is ignored; the outcome is read afterwards from loc and
        // reason.
        withTimeoutOrNull(timeoutMs) {
            try {
                loc = suspendCancellableCoroutine<Location?> { cont ->
                    val signal = CancellationSignal()
                    // Cancelling the coroutine, for example on timeout, cancels the
                    // CancellationSignal so the platform request stops.
                    cont.invokeOnCancellation { signal.cancel() }
                    // The executor runs the callback on whatever thread delivers it. The isActive
                    // check keeps a late delivery from resuming a coroutine that the timeout has
                    // already cancelled.
                    LocationManagerCompat.getCurrentLocation(
                        lm,
                        LocationManager.NETWORK_PROVIDER,
                        signal,
                        { it.run() },
                    ) { updated -> if (cont.isActive) cont.resume(updated) }
                }
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                val failure = "request_throw type=${thrown.javaClass.simpleName} msg=${thrown.message}"
                Timber.tag(TAG).w(thrown, "location stage=$stage failReason=$failure")
                reason = failure
            }
        }

        // A null passed to the callback ends the same way as a timeout, with lm_network_timeout.
        if (loc != null) {
            return StageOutcome(loc, null)
        }
        if (reason != null) {
            return StageOutcome(null, reason)
        }
        Timber.tag(TAG).i("location stage=$stage failReason=lm_network_timeout")
        return StageOutcome(null, "lm_network_timeout")
    }

    /**
     * True when either permission is granted. A missing key counts as not granted, so an empty map
     * gives false.
     */
    fun fineAndCoarseGranted(grants: Map<String, Boolean>): Boolean {
        val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        return fine || coarse
    }

    /** Classifies [ApiException] from CoLocation for stage logs (Play Services error codes). */
    internal fun formatApiFailure(thrown: Exception): String {
        val apiEx = thrown as? ApiException
        val code = apiEx?.statusCode
        // For an ApiException the text reads "api_failure type=ApiException statusCode=<code>
        // msg=..."; any other exception leaves out statusCode.
        if (code != null) {
            return "api_failure type=${thrown.javaClass.simpleName} statusCode=$code msg=${thrown.message}"
        }
        return "api_failure type=${thrown.javaClass.simpleName} msg=${thrown.message}"
    }

    internal fun summarizeFix(loc: Location?): String {
        // A null fix prints "null", and accuracy is printed as the raw float, so 0.0 appears as
        // is.
        if (loc == null) return "null"
        val accMeters = loc.accuracy
        return "acc=$accMeters provider=${loc.provider} ageMs=${locationAgeMs(loc)}"
    }
}
