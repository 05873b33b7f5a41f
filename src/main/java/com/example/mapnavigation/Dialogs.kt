/*
 * Four Compose dialogs that show values passed in by the caller and report choices only through
 * callbacks, so none of them writes shared state itself. AddPoiDialog keeps the typed name in
 * local remembered state and builds a PoiPoint from it. PoiSelectionDialog lists POIs with their
 * distance from the current position. AltitudeProfileDialog plots altitude against cumulative
 * distance on a Canvas, and AboutDialog reads this app's own package version.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun AddPoiDialog(poiLocation: Location, epsgCode: String, onDismiss: () -> Unit, onPoiAdded: (PoiPoint) -> Unit) {
    // The name starts empty each time the dialog enters composition. It is trimmed on confirm, so
    // "  Park " is saved as "Park", and onPoiAdded runs before onDismiss.
    var name by remember { mutableStateOf("") }
    // The result is remembered and keyed on both the location and the code, so the transform
    // reruns only when one of them changes. Code "4326" skips the transform, and a null result
    // from either path shows the lat/lon text instead.
    val projected = remember(poiLocation, epsgCode) {
        if (epsgCode == "4326") null else transformCoordinates(poiLocation, epsgCode)
    }
    val coordText = if (projected != null) {
        String.format(Locale.US, "X: %.3f, Y: %.3f", projected.x, projected.y)
    } else {
        String.format(Locale.US, "Lat: %.7f, Lon: %.7f", poiLocation.latitude, poiLocation.longitude)
    }
    // An empty name cannot be added: the button stays disabled until a name is typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onPoiAdded(PoiPoint(poiLocation, name.trim())); onDismiss() }, enabled = name.isNotBlank()) { Text("추가") }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("취소") } },
        title = { Text("POI 추가") },
        text = {
            Column {
                Text(coordText)
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("POI 이름") }, singleLine = true)
            }
        }
    )
}

@Composable
fun PoiSelectionDialog(
    poiList: List<PoiPoint>,
    currentLocation: Location?,
    onNavigate: (PoiPoint) -> Unit,
    onStopNavigation: () -> Unit,
    onDismiss: () -> Unit
) {
    // The stop button only calls onStopNavigation, and tapping a row only calls onNavigate, so
    // whether the dialog then closes is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onStopNavigation) { Text("안내 중지") } },
        dismissButton = { Button(onClick = onDismiss) { Text("닫기") } },
        title = { Text("목적지 선택") },
        text = {
            if (poiList.isEmpty()) {
                Text("저장된 POI가 없습니다.")
            } else {
                LazyColumn {
                    items(poiList) { poi ->
                        // The distance is shown only while there is a current position.
                        val distance = currentLocation?.distanceTo(poi.location)
                        // distanceTo gives metres, for example 1234.567 becomes "Name - 1234.57m".
                        Text(
                            text = if (distance != null) String.format(Locale.US, "%s - %.2fm", poi.name, distance) else poi.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onNavigate(poi) }
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    )
}

@Composable
fun AltitudeProfileDialog(track: List<Location>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("닫기") } },
        title = { Text("고도 프로필") },
        text = {
            if (track.size < 2) {
                Text("고도 프로필을 그릴 트랙 포인트가 부족합니다.")
            } else {
                // Distance along the track from its first point, in metres.
                val distances = remember(track) {
                    // zipWithNext yields n-1 gaps and runningFold prepends 0, so the list has one
                    // entry per track point. For example, gaps of 100 and 50 give [0, 100, 150],
                    // and distances[index] lines up with track[index].
                    track.zipWithNext { a, b -> a.distanceTo(b) }.runningFold(0f) { sum, d -> sum + d }
                }
                // minOf and maxOf throw on an empty list, and the size check above guarantees at
                // least two points here.
                val minAltitude = track.minOf { it.altitude }
                val maxAltitude = track.maxOf { it.altitude }
                Column {
                    Text(String.format(Locale.US, "최저: %.2fm, 최고: %.2fm, 거리: %.1fm", minAltitude, maxAltitude, distances.last()))
                    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                        // The floor of 1 metre avoids dividing by zero when every point sits at
                        // the same spot, in which case every x is 0.
                        val totalDistance = distances.last().coerceAtLeast(1f)
                        // A flat track gets a range of 1.0, so every point plots at the bottom
                        // edge instead of dividing by zero.
                        val altitudeRange = (maxAltitude - minAltitude).coerceAtLeast(1.0)
                        val path = Path()
                        track.forEachIndexed { index, location ->
                            val x = size.width * distances[index] / totalDistance
                            // Canvas y grows downward, so the value is inverted and the lowest
                            // altitude lands at the bottom. For example, min 10, max 30, altitude
                            // 20 and height 200 give 1 - 0.5 = 0.5, which is y = 100.
                            val y = size.height * (1 - ((location.altitude - minAltitude) / altitudeRange)).toFloat()
                            // The first point starts the path and each later point extends it with
                            // a straight segment.
                            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, color = Color.Blue, style = Stroke(width = 2.dp.toPx()))
                    }
                }
            }
        }
    )
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This reads the installed package's info on every recomposition of the dialog.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("닫기") } },
        title = { Text(stringResource(R.string.app_name)) },
        text = { Text("버전 $version") }
    )
}
