/*
 * Receives fused location fixes, drops unusable ones and writes the rest into Compose MutableState
 * objects supplied by the caller, so the screen and this callback share that state. The bearing is
 * always taken from an accepted fix when present, but the current position and track recording are
 * updated only while NTRIP is not connected. While recording, fixes are appended to the track no
 * more often than the recording interval allows.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class MainScreenLocationCallback(
    private val lastKnownBearingState: MutableState<Float>,
    private val isNtripConnectedState: MutableState<Boolean>,
    private val currentLocationState: MutableState<Location?>,
    private val isRecordingState: MutableState<Boolean>,
    private val recordingTrackState: MutableState<List<Location>>,
    private val lastRecordingTimeState: MutableState<Long>,
    private val recordingIntervalState: MutableState<Float>
) : LocationCallback() {
    private fun setCurrentLocation(value: Location): Unit { currentLocationState.value = value }
    private fun setLastKnownBearing(value: Float) {
        lastKnownBearingState.value = value
    }
    private fun isNtripConnected() = isNtripConnectedState.value
    private fun isRecording() = isRecordingState.value
    private fun getRecordingTrack() = recordingTrackState.value
    private fun getLastRecordingTime() = lastRecordingTimeState.value
    private fun getRecordingInterval() = recordingIntervalState.value
    private fun setRecordingTrack(value: List<Location>) { recordingTrackState.value = value }
    private fun setLastRecordingTime(value: Long) { lastRecordingTimeState.value = value }

    override fun onLocationResult(locationResult: LocationResult) {
        // Only the newest fix in the batch is used; a result without one is ignored.
        val internalLocation = locationResult.lastLocation ?: return
        // Skip inaccurate fixes and the null-island position
        if (internalLocation.accuracy > 30f || (internalLocation.latitude == 0.0 && internalLocation.longitude == 0.0)) return
        // The bearing is updated even while NTRIP is connected. Fixes without a bearing leave the
        // previous value in place.
        if (internalLocation.hasBearing()) {
            setLastKnownBearing(internalLocation.bearing)
        }
        // While NTRIP is connected the position comes from the RTK receiver instead
        if (!isNtripConnected()) {
            setCurrentLocation(internalLocation)

            if (isRecording()) {
                val currentTime = System.currentTimeMillis()
                // The first fix of an empty track is always stored. After that, the interval is in
                // seconds and is compared in milliseconds: with an interval of 2.5, a fix 2400 ms
                // after the last stored point is skipped, and one at 2500 ms is kept.
                if (getRecordingTrack().isEmpty() || (currentTime - getLastRecordingTime() >= getRecordingInterval() * 1000)) {
                    // Builds a new list instead of mutating the old one, so the state is given a
                    // different value.
                    setRecordingTrack(getRecordingTrack() + internalLocation)
                    setLastRecordingTime(currentTime)
                }
            }
        }

    }
}
