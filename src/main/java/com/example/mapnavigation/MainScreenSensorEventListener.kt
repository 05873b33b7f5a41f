/*
 * Turns each rotation-vector event into a heading in degrees and writes it into a Compose state
 * that the screen reads.
 */
package com.example.mapnavigation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Turns rotation-vector events into the phone's bearing and writes it into the screen's state.
 */
class MainScreenSensorEventListener(phoneBearingState: MutableState<Float>) : SensorEventListener {
    private var phoneBearing by phoneBearingState

    override fun onSensorChanged(event: SensorEvent) {
        // 회전 벡터에서 방위각(azimuth) 계산
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth arrives in radians from -π to π, so the stored bearing runs from -180 to 180 and
        // is not shifted to 0..360. For example, -π/2 becomes -90, which is west.
        phoneBearing = Math.toDegrees(orientation[0].toDouble()).toFloat()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
