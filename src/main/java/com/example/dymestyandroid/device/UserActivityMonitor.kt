/*
 * Classifies the user as STILL or MOVING from acceleration samples and publishes the result
 * through the label StateFlow. start() registers one listener for the linear-acceleration and
 * accelerometer sensors. Each sample's magnitude goes through onAccelerationMagnitude, which needs
 * several consecutive readings past a threshold before it flips isMoving, and accelerometer
 * samples also update isFlat. publishSensorLabel turns those two flags into STILL only when the
 * phone is flat and not moving. With activity-recognition permission, Play Services updates reach
 * onActivitiesDetected, which may swap the label for a finer motion type, but only while isMoving
 * is true; stop() unregisters everything and resets to UNKNOWN.
 */
package com.example.dymestyandroid.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.DetectedActivity
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * 实时用户状态：Linear Acceleration（无则 Accelerometer）计算是否运动；
 * STILL 需 **平放 + 近静止** 连续 N 次；
 * Activity Recognition 仅在传感器判定运动时作 WALKING/RUNNING 等细化。
 *
 * adb logcat -s UserActivityMonitor:V
 */
object UserActivityMonitor {
    const val TAG = "UserActivityMonitor"

    /**
     * Holds UNKNOWN, STILL, MOVING or a name from activityTypeToLabel, and is written only inside
     * this object.
     */
    private val _label = MutableStateFlow("UNKNOWN")
    val label: StateFlow<String> = _label.asStateFlow()

    /** 最近一次加速度判定：true=运动，false=静止 */
    @Volatile
    private var isMoving = true

    /**
     * True when the Z axis carries at least FLAT_RATIO of the accelerometer reading; it is updated
     * only from accelerometer events.
     */
    @Volatile
    private var isFlat = false

    private var sensorManager: SensorManager? = null
    /**
     * Only logged; hasLinearSensor is what decides whether accelerometer events also drive motion
     * detection.
     */
    private var usingLinearAcceleration = false
    private var hasLinearSensor = false
    private var arStarted = false
    /**
     * Blocks double registration in start(), and lets activity-recognition callbacks see that
     * stop() already ran.
     */
    @Volatile
    private var started = false

    /** 连续多少次大运动样本才确认 MOVING */
    private const val MOVE_CONFIRM_SAMPLES = 3

    /** 连续多少次近静止样本才确认 STILL */
    private const val STILL_CONFIRM_SAMPLES = 8

    /**
     * Counts consecutive samples in each band; a sample in the other band or between the
     * thresholds resets the streak.
     */
    private var moveSampleCount = 0
    private var stillSampleCount = 0
    /**
     * Only throttles debug logging to every 25th sample.
     */
    private var sampleIndex = 0

    /** 不低于此值（m/s²）判定为运动 */
    private const val MOVE_THRESHOLD = 0.55f

    /** 不高于此值判定为静止（两阈值之间不改变状态） */
    private const val STILL_THRESHOLD = 0.28f

    /** |Z|/|合加速度| **不低于此值** 判平放（手机近水平） */
    private const val FLAT_RATIO = 0.85f

    /** AR 结果 confidence **≥** 此值才参与细化 */
    private const val AR_MOTION_MIN_CONFIDENCE = 40

    private const val AR_UPDATE_INTERVAL_MS = 1_000L
    /**
     * Fixed request code so each start reuses the same broadcast PendingIntent identity, refreshed
     * by FLAG_UPDATE_CURRENT.
     */
    private const val AR_REQUEST_CODE = 10042

    /** 参与细化的 AR 运动类型 */
    private val arMotionTypes = setOf(
        DetectedActivity.WALKING,
        DetectedActivity.ON_FOOT,
        DetectedActivity.RUNNING,
        DetectedActivity.ON_BICYCLE,
        DetectedActivity.IN_VEHICLE
    )

    /** 当前是否判定为「平放 + 近静止」 */
    fun isFlatStill(): Boolean = started && isFlat && !isMoving

    /**
     * ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q), so older versions count
     * as granted.
     */
    fun hasPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun start(context: Context) {
        val appContext = context.applicationContext

        // Makes repeated start() calls no-ops until stop() has cleared started.
        if (started) {
            Timber.tag(TAG).d("start skipped: already started label=${_label.value} flatStill=${isFlatStill()}")
            return
        }

        val sm = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (sm == null) {
            Timber.tag(TAG).e("start aborted: SensorManager unavailable")
            _label.value = "UNKNOWN"
            return
        }

        // Linear acceleration has gravity removed, so it is preferred for motion; the
        // accelerometer is still needed for flatness.
        val linearSensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        if (linearSensor == null && accelSensor == null) {
            Timber.tag(TAG).e("start aborted: no accelerometer / linear-acceleration sensor")
            _label.value = "UNKNOWN"
            return
        }

        hasLinearSensor = linearSensor != null
        usingLinearAcceleration = linearSensor != null
        sensorManager = sm
        moveSampleCount = 0
        stillSampleCount = 0
        sampleIndex = 0
        // isMoving starts true, so STILL appears only after a full streak of STILL_CONFIRM_SAMPLES
        // quiet samples while flat.
        isMoving = true
        isFlat = false
        _label.value = "UNKNOWN"
        started = true

        linearSensor?.let { sm.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME) }
        // The accelerometer is registered even when linear acceleration exists, because updateFlat
        // needs the gravity direction.
        accelSensor?.let { sm.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME) }

        Timber.tag(TAG).i(
            "%s",
            "sensor start usingLinear=$usingLinearAcceleration moveTh=$MOVE_THRESHOLD stillTh=$STILL_THRESHOLD flatRatio=$FLAT_RATIO"
        )

        if (hasPermission(appContext)) {
            startActivityRecognition(appContext)
        } else {
            Timber.tag(TAG).i("AR skipped: no ACTIVITY_RECOGNITION (sensor-only STILL/MOVING)")
        }
    }

    fun stop(context: Context) {
        val appContext = context.applicationContext
        Timber.tag(TAG).i("stop label=${_label.value} flatStill=${isFlatStill()} arStarted=$arStarted")
        sensorManager?.unregisterListener(sensorListener)
        sensorManager = null
        // Must run before resetState, which clears the arStarted and arPendingIntent values this
        // call reads.
        stopActivityRecognition(appContext)
        resetState()
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_LINEAR_ACCELERATION -> onAccelerationMagnitude(magnitude(event.values))
                Sensor.TYPE_ACCELEROMETER -> {
                    updateFlat(event.values)
                    if (!hasLinearSensor) {
                        val mag = magnitude(event.values)
                        // Raw accelerometer data includes gravity, so motion is the deviation from
                        // 9.81; a reading of 10.2 gives about 0.39, between the thresholds, which
                        // resets both streaks.
                        val deviation = abs(mag - SensorManager.GRAVITY_EARTH)
                        onAccelerationMagnitude(deviation)
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Hysteresis: with isMoving false, samples 0.6, 0.7 and 0.9 reach MOVE_CONFIRM_SAMPLES and
     * switch to moving, but a 0.4 in between resets the count and the streak restarts.
     */
    private fun onAccelerationMagnitude(mag: Float) {
        sampleIndex++
        if (sampleIndex % 25 == 0) {
            Timber.tag(TAG).d(
                "%s",
                "accel mag=${"%.3f".format(mag)} moving=$isMoving flat=$isFlat label=${_label.value} flatStill=${isFlatStill()}"
            )
        }
        when {
            mag >= MOVE_THRESHOLD -> {
                moveSampleCount++
                stillSampleCount = 0
                // Publishes only on an actual transition, so continued movement does not overwrite
                // an activity-recognition label.
                if (!isMoving && moveSampleCount >= MOVE_CONFIRM_SAMPLES) {
                    isMoving = true
                    publishSensorLabel(mag)
                }
            }
            mag <= STILL_THRESHOLD -> {
                stillSampleCount++
                moveSampleCount = 0
                if (isMoving && stillSampleCount >= STILL_CONFIRM_SAMPLES) {
                    isMoving = false
                    publishSensorLabel(mag)
                }
            }
            else -> {
                moveSampleCount = 0
                stillSampleCount = 0
            }
        }
    }

    private fun updateFlat(accel: FloatArray) {
        val mag = magnitude(accel)
        // Near-zero readings such as free fall are skipped so the ratio never divides by a tiny
        // magnitude.
        if (mag < 1f) return
        // Example: (0.5, 0.8, 9.7) gives magnitude 9.75 and ratio 0.995, so flat; (0, 9.7, 1.5)
        // gives ratio 0.15, so not flat.
        val zRatio = abs(accel.getOrElse(2) { 0f }) / mag
        val nextFlat = zRatio >= FLAT_RATIO
        // The label is republished only when flatness changes, passing -1 to mark that no
        // magnitude applies.
        val mustLog = nextFlat != isFlat
        isFlat = nextFlat
        if (mustLog) {
            Timber.tag(TAG).i("flat=$isFlat ratio=${"%.2f".format(zRatio)} flatStill=${isFlatStill()}")
            publishSensorLabel(-1f)
        }
    }

    private fun publishSensorLabel(mag: Float) {
        // A phone that is still but tilted is still reported as MOVING.
        val target = if (isFlat && !isMoving) "STILL" else "MOVING"
        if (target == _label.value) return
        // When the label is an activity-recognition name such as WALKING and the sensors still
        // report motion, the finer name is kept; it is replaced only once isMoving is false.
        if (target == "MOVING" && _label.value != "STILL" && _label.value != "UNKNOWN" && _label.value != "MOVING") {
            if (isMoving) return
        }
        val oldLabel = _label.value
        _label.value = target
        Timber.tag(TAG).i(
            "%s",
            "SENSOR LABEL $oldLabel -> $target flat=$isFlat moving=$isMoving mag=${if (mag < 0f) "n/a" else "%.3f".format(mag)}"
        )
    }

    @SuppressLint("MissingPermission")
    private fun startActivityRecognition(appContext: Context) {
        if (arStarted) return
        // FLAG_MUTABLE lets Play Services add the recognition result extras to the broadcast
        // intent.
        val pi = PendingIntent.getBroadcast(
            appContext,
            AR_REQUEST_CODE,
            Intent(appContext, ActivityRecognitionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // Stored before the request completes so stop() can find it.
        arPendingIntent = pi
        ActivityRecognition.getClient(appContext)
            .requestActivityUpdates(AR_UPDATE_INTERVAL_MS, pi)
            .addOnSuccessListener {
                // stop() may run before this success arrives, in which case the new registration
                // is removed at once.
                if (!started) {
                    ActivityRecognition.getClient(appContext).removeActivityUpdates(pi)
                    return@addOnSuccessListener
                }
                arStarted = true
                Timber.tag(TAG).i("AR requestActivityUpdates OK (optional refine only)")
            }
            .addOnFailureListener { e ->
                arPendingIntent = null
                Timber.tag(TAG).w(e, "%s", "AR requestActivityUpdates FAILED (sensor path still works)")
            }
    }

    private fun stopActivityRecognition(appContext: Context) {
        val pi = arPendingIntent
        // If the request never succeeded, only the reference is dropped; a late success sees
        // started false and removes itself.
        if (arStarted && pi != null) {
            ActivityRecognition.getClient(appContext)
                .removeActivityUpdates(pi)
                .addOnCompleteListener {
                    // A start() that ran before removal finished may already own a new
                    // PendingIntent, so the fields are cleared only if still stopped.
                    if (!started) {
                        arStarted = false
                        arPendingIntent = null
                    }
                    Timber.tag(TAG).i("AR removeActivityUpdates done")
                }
        } else {
            arPendingIntent = null
            arStarted = false
        }
    }

    private var arPendingIntent: PendingIntent? = null

    /** AR 回调：仅在传感器判定运动时作 WALKING/RUNNING 等细化。 */
    internal fun onActivitiesDetected(activities: List<DetectedActivity>) {
        val summary = formatActivities(activities)
        // Example: WALKING 35, ON_FOOT 60 and STILL 90 yield ON_FOOT(60), since STILL is not a
        // motion type and WALKING is below 40.
        val hint = activities
            .filter { it.type in arMotionTypes && it.confidence >= AR_MOTION_MIN_CONFIDENCE }
            .maxByOrNull { it.confidence }

        Timber.tag(TAG).i(
            "%s",
            "AR callback moving=$isMoving flat=$isFlat label=${_label.value} motionHint=${hint?.let { "${activityTypeToLabel(it.type)}(${it.confidence})" }} all=[$summary]"
        )

        // Activity recognition only refines motion and never overrides a sensor-confirmed still
        // state.
        if (!isMoving) {
            Timber.tag(TAG).d("AR ignored: sensor not MOVING yet")
            return
        }

        if (hint == null) {
            Timber.tag(TAG).d("AR ignored: no usable motion type (keep ${_label.value})")
            return
        }

        // The refined label stays until a sensor transition or a flatness change makes
        // publishSensorLabel replace it.
        val nextLabel = activityTypeToLabel(hint.type)
        if (nextLabel == _label.value) return
        val oldLabel = _label.value
        _label.value = nextLabel
        Timber.tag(TAG).i("AR REFINE $oldLabel -> $nextLabel conf=${hint.confidence}")
    }

    private fun resetState() {
        started = false
        arStarted = false
        arPendingIntent = null
        moveSampleCount = 0
        stillSampleCount = 0
        sampleIndex = 0
        isMoving = true
        isFlat = false
        // Emitting UNKNOWN tells collectors that no classification is running.
        _label.value = "UNKNOWN"
        Timber.tag(TAG).d("resetState -> UNKNOWN")
    }

    private fun magnitude(values: FloatArray): Float {
        // Missing axes count as 0, so short value arrays still yield a magnitude.
        val x = values.getOrElse(0) { 0f }
        val y = values.getOrElse(1) { 0f }
        val z = values.getOrElse(2) { 0f }
        return sqrt(x * x + y * y + z * z)
    }

    private fun formatActivities(activities: List<DetectedActivity>): String =
        activities.joinToString {
            "${activityTypeToLabel(it.type)}:${it.confidence}%"
        }

    /**
     * Codes without a case keep their number in the text, such as UNKNOWN(9).
     */
    private fun activityTypeToLabel(type: Int): String = when (type) {
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.RUNNING -> "RUNNING"
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.ON_FOOT -> "ON_FOOT"
        DetectedActivity.TILTING -> "TILTING"
        DetectedActivity.UNKNOWN -> "UNKNOWN"
        else -> "UNKNOWN($type)"
    }
}
