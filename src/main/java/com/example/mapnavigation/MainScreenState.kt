/*
 * Wraps the Compose MutableState holders used by MainScreen in plain get and set functions, each
 * of which reads or assigns `.value` directly. The holders cover map and theme URIs, the current
 * location, the recording flag, tracks, POIs, bearings, map offsets and a set of dialog visibility
 * flags. `registerLifecycleObserver` links an owner's lifecycle to `handleLifecycleEvent`. On
 * ON_STOP, that function turns both track lists and the POI list into JSON with Gson and stores
 * them in SharedPreferences under "tracks" and "pois". The state holders are shared by reference,
 * so any update made through these setters is what the next save writes out.
 */
package com.example.mapnavigation

import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson

// Read and write helpers for the state holders that MainScreen keeps.

internal fun getMapUri(mapUriState: MutableState<Uri?>): Uri? = mapUriState.value

/**
 * Assigning `.value` on a MutableState notifies snapshot readers, so composables that read this
 * URI recompose; passing null clears it.
 */
private fun setMapUri(mapUriState: MutableState<Uri?>, uri: Uri?) {
    mapUriState.value = uri
}

internal fun getThemeUri(themeUriState: MutableState<Uri?>): Uri? = themeUriState.value

private fun setThemeUri(themeUriState: MutableState<Uri?>, uri: Uri?) {
    themeUriState.value = uri
}

/**
 * A null location is accepted and stored as is, so readers must handle having no fix.
 */
internal fun setCurrentLocation(currentLocationState: MutableState<Location?>, location: Location?) {
    currentLocationState.value = location
}

internal fun getCurrentLocation(currentLocationState: MutableState<Location?>): Location? =
    currentLocationState.value

internal fun getCenterOnGpsTrigger(centerOnGpsTriggerState: MutableState<Int>): Int =
    centerOnGpsTriggerState.value

/**
 * The integer is replaced wholesale and nothing is incremented here, so a reader only sees a
 * change when the caller passes a different number.
 */
internal fun setCenterOnGpsTrigger(centerOnGpsTriggerState: MutableState<Int>, value: Int) {
    centerOnGpsTriggerState.value = value
}

internal fun getIsRecording(isRecordingState: MutableState<Boolean>): Boolean = isRecordingState.value

internal fun setIsRecording(isRecordingState: MutableState<Boolean>, value: Boolean) {
    isRecordingState.value = value
}

internal fun getPreviousTrack(previousTrackState: MutableState<List<Location>>): List<Location> =
    previousTrackState.value

/**
 * The whole list reference is replaced, not appended to; at ON_STOP this list is written ahead of
 * the recording track.
 */
internal fun setPreviousTrack(previousTrackState: MutableState<List<Location>>, list: List<Location>) {
    previousTrackState.value = list
}

internal fun getRecordingTrack(recordingTrackState: MutableState<List<Location>>): List<Location> =
    recordingTrackState.value

/**
 * At ON_STOP this list is concatenated after the previous track, so the saved JSON holds previous
 * points first, then these.
 */
internal fun setRecordingTrack(recordingTrackState: MutableState<List<Location>>, list: List<Location>) {
    recordingTrackState.value = list
}

internal fun getPoiList(poiListState: MutableState<List<PoiPoint>>): List<PoiPoint> = poiListState.value

/**
 * Each PoiPoint in this list is saved at ON_STOP as its name plus six of its location's fields.
 */
internal fun setPoiList(poiListState: MutableState<List<PoiPoint>>, list: List<PoiPoint>) {
    poiListState.value = list
}

internal fun getRecordingInterval(recordingIntervalState: MutableState<Float>): Float =
    recordingIntervalState.value

private fun setRecordingInterval(recordingIntervalState: MutableState<Float>, value: Float) {
    recordingIntervalState.value = value
}

internal fun getLastKnownBearing(lastKnownBearingState: MutableState<Float>): Float =
    lastKnownBearingState.value

/**
 * The float is stored as given, with no wrapping into a degree range; any range the value has
 * comes from the caller.
 */
internal fun setLastKnownBearing(lastKnownBearingState: MutableState<Float>, value: Float) {
    lastKnownBearingState.value = value
}

internal fun getPhoneBearing(phoneBearingState: MutableState<Float>): Float = phoneBearingState.value

internal fun setPhoneBearing(phoneBearingState: MutableState<Float>, value: Float) {
    phoneBearingState.value = value
}

internal fun getDestination(destinationState: MutableState<PoiPoint?>): PoiPoint? = destinationState.value

/**
 * Null is a valid value here and leaves the destination empty.
 */
private fun setDestination(destinationState: MutableState<PoiPoint?>, point: PoiPoint?) {
    destinationState.value = point
}

internal fun getEpsgCode(epsgCodeState: MutableState<String?>): String? = epsgCodeState.value

private fun setEpsgCode(epsgCodeState: MutableState<String?>, code: String?) {
    epsgCodeState.value = code
}

internal fun getMapOffsetX(mapOffsetXState: MutableState<Float>): Float = mapOffsetXState.value

/**
 * Offsets are stored without clamping, so any bounds on panning have to be enforced by the caller.
 */
private fun setMapOffsetX(mapOffsetXState: MutableState<Float>, value: Float) {
    mapOffsetXState.value = value
}

internal fun getMapOffsetY(mapOffsetYState: MutableState<Float>): Float = mapOffsetYState.value

private fun setMapOffsetY(mapOffsetYState: MutableState<Float>, value: Float) {
    mapOffsetYState.value = value
}

private fun getShowExitDialog(showExitDialogState: MutableState<Boolean>): Boolean = showExitDialogState.value

/**
 * Every dialog flag is an independent Boolean holder, and nothing here prevents two dialogs from
 * being flagged visible at once.
 */
private fun setShowExitDialog(showExitDialogState: MutableState<Boolean>, value: Boolean) {
    showExitDialogState.value = value
}

private fun getShowSaveDialog(showSaveDialogState: MutableState<Boolean>): Boolean = showSaveDialogState.value

internal fun setShowSaveDialog(showSaveDialogState: MutableState<Boolean>, value: Boolean) {
    showSaveDialogState.value = value
}

private fun getShowStopRecordingDialog(showStopRecordingDialogState: MutableState<Boolean>): Boolean =
    showStopRecordingDialogState.value

internal fun setShowStopRecordingDialog(showStopRecordingDialogState: MutableState<Boolean>, value: Boolean) {
    showStopRecordingDialogState.value = value
}

private fun getShowAddPoiDialog(showAddPoiDialogState: MutableState<Boolean>): Boolean =
    showAddPoiDialogState.value

internal fun setShowAddPoiDialog(showAddPoiDialogState: MutableState<Boolean>, value: Boolean) {
    showAddPoiDialogState.value = value
}

private fun getShowSettingsDialog(showSettingsDialogState: MutableState<Boolean>): Boolean =
    showSettingsDialogState.value

internal fun setShowSettingsDialog(showSettingsDialogState: MutableState<Boolean>, value: Boolean) {
    showSettingsDialogState.value = value
}

private fun getShowAboutDialog(showAboutDialogState: MutableState<Boolean>): Boolean =
    showAboutDialogState.value

internal fun setShowAboutDialog(showAboutDialogState: MutableState<Boolean>, value: Boolean) {
    showAboutDialogState.value = value
}

private fun getShowDeleteOptionsDialog(showDeleteOptionsDialogState: MutableState<Boolean>): Boolean =
    showDeleteOptionsDialogState.value

internal fun setShowDeleteOptionsDialog(showDeleteOptionsDialogState: MutableState<Boolean>, value: Boolean) {
    showDeleteOptionsDialogState.value = value
}

private fun getShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialogState: MutableState<Boolean>): Boolean =
    showConfirmDeleteTrackDialogState.value

private fun setShowConfirmDeleteTrackDialog(
    showConfirmDeleteTrackDialogState: MutableState<Boolean>,
    value: Boolean
) {
    showConfirmDeleteTrackDialogState.value = value
}

private fun getShowConfirmDeletePoisDialog(showConfirmDeletePoisDialogState: MutableState<Boolean>): Boolean =
    showConfirmDeletePoisDialogState.value

private fun setShowConfirmDeletePoisDialog(
    showConfirmDeletePoisDialogState: MutableState<Boolean>,
    value: Boolean
) {
    showConfirmDeletePoisDialogState.value = value
}

private fun getShowConfirmDeleteAllDialog(showConfirmDeleteAllDialogState: MutableState<Boolean>): Boolean =
    showConfirmDeleteAllDialogState.value

private fun setShowConfirmDeleteAllDialog(
    showConfirmDeleteAllDialogState: MutableState<Boolean>,
    value: Boolean
) {
    showConfirmDeleteAllDialogState.value = value
}

private fun getPoiLocationToAdd(poiLocationToAddState: MutableState<Location?>): Location? =
    poiLocationToAddState.value

/**
 * A null location is stored as is, so readers of this holder must handle the empty case.
 */
internal fun setPoiLocationToAdd(poiLocationToAddState: MutableState<Location?>, location: Location?) {
    poiLocationToAddState.value = location
}

internal fun getShowMenu(showMenuState: MutableState<Boolean>): Boolean = showMenuState.value

internal fun setShowMenu(showMenuState: MutableState<Boolean>, value: Boolean) {
    showMenuState.value = value
}

private fun getShowAltitudeProfileDialog(showAltitudeProfileDialogState: MutableState<Boolean>): Boolean =
    showAltitudeProfileDialogState.value

internal fun setShowAltitudeProfileDialog(showAltitudeProfileDialogState: MutableState<Boolean>, value: Boolean) {
    showAltitudeProfileDialogState.value = value
}

private fun getShowPoiSelectionDialog(showPoiSelectionDialogState: MutableState<Boolean>): Boolean =
    showPoiSelectionDialogState.value

internal fun setShowPoiSelectionDialog(showPoiSelectionDialogState: MutableState<Boolean>, value: Boolean) {
    showPoiSelectionDialogState.value = value
}

private fun getShowSavePoiFormatDialog(showSavePoiFormatDialogState: MutableState<Boolean>): Boolean =
    showSavePoiFormatDialogState.value

private fun setShowSavePoiFormatDialog(showSavePoiFormatDialogState: MutableState<Boolean>, value: Boolean) {
    showSavePoiFormatDialogState.value = value
}

private fun getShowNtripDataDialog(showNtripDataDialogState: MutableState<Boolean>): Boolean =
    showNtripDataDialogState.value

internal fun setShowNtripDataDialog(showNtripDataDialogState: MutableState<Boolean>, value: Boolean) {
    showNtripDataDialogState.value = value
}

// Attaches a lifecycle observer that persists or restores tracks and POIs,
// and detaches it again when the effect is disposed.
internal fun registerLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The lambda captures the state holders rather than their values, so each event reads whatever
    // lists are current when it fires.
    val observer = LifecycleEventObserver { source, event ->
        handleLifecycleEvent(
            gson,
            sharedPrefs,
            previousTrackState,
            recordingTrackState,
            poiListState,
            source,
            event
        )
    }
    // When an observer is added, the lifecycle replays upward events such as ON_CREATE and
    // ON_START to catch it up to the current state, and ON_STOP is not among them. A save
    // therefore happens only on a real stop after registration.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The returned result must be what the DisposableEffect block returns. Removing the observer
    // on dispose stops a left composition from still writing preferences on later stops.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Only ON_STOP causes any work; every other event passes through without effect.
 */
private fun handleLifecycleEvent(
    gson: Gson,
    sharedPrefs: SharedPreferences,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    // These delegated vals read `.value` at each use through the imported getValue operator, not
    // at declaration, so the reads below see the state at the moment of the stop.
    val previousTrack by previousTrackState
    val recordingTrack by recordingTrackState
    val poiList by poiListState
    if (event == Lifecycle.Event.ON_STOP) {
        // For example, a previous track of 3 points plus a recording track of 2 gives one 5-point
        // list. The boundary between the two tracks is not recorded in the saved JSON.
        val allTracks = previousTrack + recordingTrack
        val serializableTracks = allTracks.map {
            // Only latitude, longitude, altitude, time, accuracy and bearing are copied, so other
            // Location data such as speed or provider is not saved.
            SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
        }
        // An empty combined list serializes to an empty JSON array rather than being skipped.
        val tracksJson = gson.toJson(serializableTracks)
        // `apply()` updates the in-memory preferences at once and writes to disk in the
        // background. It also overwrites any earlier "tracks" value.
        sharedPrefs.edit().putString("tracks", tracksJson).apply()

        // Each POI's location is flattened with the same six fields as the track points.
        val serializablePois = poiList.map {
            SerializablePoiPoint(
                it.name,
                SerializableLocation(it.location.latitude, it.location.longitude, it.location.altitude, it.location.time, it.location.accuracy, it.location.bearing)
            )
        }
        val poisJson = gson.toJson(serializablePois)
        // This is a separate edit from the "tracks" write, so the two keys are saved as two
        // independent `apply()` calls rather than one transaction.
        sharedPrefs.edit().putString("pois", poisJson).apply()
    }
}
