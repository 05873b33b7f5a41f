package com.example.mapnavigation

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

// Unregisters the sensor listener when the effect leaves composition.
class SensorUnregisterEffect(
    private val sensorManager: SensorManager,
    private val sensorEventListener: MainScreenSensorEventListener
) : DisposableEffectResult {
    /**
     * Drops this listener from every sensor it was registered for, not just one.
     */
    override fun dispose() {
        sensorManager.unregisterListener(sensorEventListener)
    }
}
