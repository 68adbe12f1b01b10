/*
 * Tracks whether the phone lies flat and has stopped moving, using one shared listener that
 * start() registers for the linear-acceleration, accelerometer and gyroscope sensors.
 * Accelerometer events always feed the flatness check. Motion magnitudes come from the linear
 * sensor when it exists; otherwise they come from how far the accelerometer's total strays from
 * standard gravity. Those magnitudes pass through a hysteresis counter that needs several
 * consecutive samples before the moving state flips. isFlatStill() can be true only between
 * start() and stop(), while the phone is both flat and not moving. Gyroscope readings and the last
 * samples are kept only for snapshotFields() logging.
 */
package com.rennorio.blebridge.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Phone orientation + accelerometer "still on table" gate.
 */
object PhoneFlatStillMonitor {
  private const val TAG = "PhoneFlatStill"

  /**
   * Minimum share of the total acceleration on the z axis for the phone to count as flat; z=9.0 of
   * a 9.81 total gives 0.92, which is flat, while z=7.0 gives 0.71, which is not.
   */
  private const val FLAT_RATIO = 0.85f
  /**
   * A magnitude between STILL_THRESHOLD and MOVE_THRESHOLD resets both counters, so neither state
   * change can be confirmed while readings stay in that band.
   */
  private const val MOVE_THRESHOLD = 0.55f
  private const val STILL_THRESHOLD = 0.28f
  /**
   * Moving is confirmed after 3 consecutive readings at or above MOVE_THRESHOLD, but still needs 8
   * consecutive readings at or below STILL_THRESHOLD.
   */
  private const val MOVE_CONFIRM_SAMPLES = 3
  private const val STILL_CONFIRM_SAMPLES = 8

  @Volatile private var started = false
  @Volatile private var isFlat = false
  /**
   * Starts as true, so the gate stays closed until enough still samples arrive.
   */
  @Volatile private var isMoving = true

  // Diagnostic snapshot (last samples) for heartbeat logging.
  @Volatile private var lastAccelMag = Float.NaN
  @Volatile private var lastLinearMag = Float.NaN
  @Volatile private var lastFlatRatio = Float.NaN

  /**
   * Set once in start(); when true, accelerometer events only update flatness, and motion comes
   * from the linear sensor.
   */
  private var usingLinear = false
  private var moveCount = 0
  private var stillCount = 0
  private var sampleIndex = 0
  private var sensorManager: SensorManager? = null
  private var linearSensor: Sensor? = null
  private var accelSensor: Sensor? = null
  private var gyroSensor: Sensor? = null

  // Diagnostic only — never used as a gate. Recorded so snapshot logs show
  // the last gyroscope magnitude.
  @Volatile private var hasGyro = false
  @Volatile private var lastGyroMag = Float.NaN

  /**
   * The accel part prefers the raw accelerometer magnitude and flat ratio, falls back to the
   * linear magnitude, and prints na when neither has a sample yet.
   */
  fun snapshotFields(): String {
    val accel =
        if (lastAccelMag.isNaN()) {
          if (lastLinearMag.isNaN()) "na" else "lin=${"%.2f".format(lastLinearMag)}"
        } else {
          "mag=${"%.2f".format(lastAccelMag)} ratio=${if (lastFlatRatio.isNaN()) "na" else "%.2f".format(lastFlatRatio)}"
        }
    val gyro = if (!hasGyro || lastGyroMag.isNaN()) "na" else "%.3f".format(lastGyroMag)
    return "flat=$isFlat still=${!isMoving} flatStill=${isFlatStill()} accel=$accel gyro=$gyro started=$started"
  }

  fun isFlatStill(): Boolean = started && isFlat && !isMoving

  /** True if device is face-up/down (for diagnostics, independent of motion). */
  fun isFlat(): Boolean = isFlat

  /** True if the device is currently considered to be moving. */
  fun isMoving(): Boolean = isMoving

  fun start(context: Context) {
    // A repeated start() while running returns early, so the listener is never registered twice.
    if (started) {
      return
    }
    val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    if (sm == null) {
      Timber.tag(TAG).e("SensorManager unavailable")
      return
    }
    val linear = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    // At least one acceleration source is required; a gyroscope alone cannot start the monitor.
    if (linear == null && accel == null) {
      Timber.tag(TAG).e("no accel sensor")
      return
    }
    sensorManager = sm
    linearSensor = linear
    accelSensor = accel
    gyroSensor = gyro
    hasGyro = (gyro != null)
    usingLinear = (linear != null)
    // Resets the counters and the snapshot values, so each start begins moving and not flat, with
    // no stale diagnostics.
    moveCount = 0
    stillCount = 0
    sampleIndex = 0
    isMoving = true
    isFlat = false
    lastAccelMag = Float.NaN
    lastLinearMag = Float.NaN
    lastFlatRatio = Float.NaN
    lastGyroMag = Float.NaN
    started = true
    if (linear != null) {
      sm.registerListener(listener, linear, SensorManager.SENSOR_DELAY_GAME)
    }
    if (accel != null) {
      sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME)
    }
    if (gyro != null) {
      sm.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_GAME)
    }
    Timber.tag(TAG).i("started usingLinear=$usingLinear hasGyro=$hasGyro")
  }

  fun stop() {
    if (!started) {
      return
    }
    // Removes the shared listener from every sensor in one call; the counters are cleared on the
    // next start().
    sensorManager?.unregisterListener(listener)
    sensorManager = null
    linearSensor = null
    accelSensor = null
    gyroSensor = null
    started = false
    // Restores the closed-gate state, so isFlat() and isMoving() read not flat and moving after
    // stopping.
    isMoving = true
    isFlat = false
    hasGyro = false
    Timber.tag(TAG).i("stopped")
  }

  private val listener =
      object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          when (event.sensor.type) {
            Sensor.TYPE_LINEAR_ACCELERATION -> onLinear(event.values)
            Sensor.TYPE_ACCELEROMETER -> {
              updateFlat(event.values)
              if (!usingLinear) {
                val total = magnitude(event.values)
                // Without a linear sensor, a total reading of 10.5 gives a delta of about 0.69
                // from GRAVITY_EARTH, which is above MOVE_THRESHOLD.
                val delta = abs(total - SensorManager.GRAVITY_EARTH)
                onLinearMag(delta)
              }
            }
            Sensor.TYPE_GYROSCOPE -> {
              // rad/s; used only as a recorded diagnostic.
              lastGyroMag = magnitude(event.values)
            }
          }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
      }

  private fun onLinear(values: FloatArray) {
    onLinearMag(magnitude(values))
  }

  /**
   * While moving, eight consecutive readings at or below 0.28 switch the state to still; a single
   * 0.4 reading among them resets the count, so the eight must start over.
   */
  private fun onLinearMag(mag: Float) {
    lastLinearMag = mag
    sampleIndex++
    if (mag >= MOVE_THRESHOLD) {
      moveCount++
      stillCount = 0
      if (!isMoving && moveCount >= MOVE_CONFIRM_SAMPLES) {
        isMoving = true
        Timber.tag(TAG).i("-> MOVING mag=${"%.2f".format(mag)} flat=$isFlat flatStill=${isFlatStill()}")
      }
    } else if (mag <= STILL_THRESHOLD) {
      stillCount++
      moveCount = 0
      if (isMoving && stillCount >= STILL_CONFIRM_SAMPLES) {
        isMoving = false
        Timber.tag(TAG).i("-> STILL mag=${"%.2f".format(mag)} flat=$isFlat flatStill=${isFlatStill()}")
      }
    } else {
      moveCount = 0
      stillCount = 0
    }
    // Periodic accel/flat heartbeat every 50 samples.
    if ((sampleIndex % 50) == 0) {
      Timber.tag(TAG).d("%s", "mag=${"%.2f".format(mag)} moving=$isMoving flat=$isFlat flatStill=${isFlatStill()}")
    }
  }

  // Evaluate flatness on every accel event, even when LINEAR_ACCELERATION is
  // active. Lying on the side (|z| low) counts as not-flat.
  private fun updateFlat(accel: FloatArray) {
    val total = magnitude(accel)
    // A total under 1 m/s², such as in free fall or from an all-zero sample, is skipped, which
    // also avoids dividing by a near-zero total.
    if (total < 1f) {
      return
    }
    lastAccelMag = total
    val z = if (accel.size > 2) accel[2] else 0f
    val zRatio = abs(z) / total
    lastFlatRatio = zRatio
    val flat = zRatio >= FLAT_RATIO
    // Logs only when flatness changes, not on every sample.
    if (flat != isFlat) {
      isFlat = flat
      Timber.tag(TAG).i("flat=$flat ratio=${"%.2f".format(zRatio)} flatStill=${isFlatStill()}")
    } else {
      isFlat = flat
    }
  }

  private fun magnitude(values: FloatArray): Float {
    // Missing axes count as zero, so a short values array does not throw.
    val x = if (values.isNotEmpty()) values[0] else 0f
    val y = if (values.size > 1) values[1] else 0f
    val z = if (values.size > 2) values[2] else 0f
    return sqrt(x * x + y * y + z * z)
  }
}
