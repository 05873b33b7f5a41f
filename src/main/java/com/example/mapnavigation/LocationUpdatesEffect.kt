/*
 * Ties the end of a Compose disposable effect to removing this callback's fused location updates,
 * so updates stop when the effect is disposed.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class LocationUpdatesEffect(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: MainScreenLocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
