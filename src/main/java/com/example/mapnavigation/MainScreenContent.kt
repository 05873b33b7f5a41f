/*
 * Draws the main map screen in Compose from state holders that the caller owns: the map itself or
 * a prompt to pick a map file, a top info bar, a right-hand column of action buttons and an
 * optional bottom menu. Nearly every interaction only writes to the passed MutableState values,
 * such as dialog flags, the centering counter or the track lists. The code that owns those flags
 * shows the dialogs and does the work, and the launchers open document pickers whose results go
 * back to whoever registered them. Each .value read inside invoke subscribes the composition to
 * that state, so a change to any of them redraws the affected parts of the screen.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import org.mapsforge.core.model.LatLong
import java.util.Locale

/**
 * Keeps references only and owns no state of its own, so every value it shows or changes is shared
 * with the code that built it. Clicks change state here, and the effects appear on the next
 * recomposition.
 */
internal class MainScreenContent(
    private val mapUri: MutableState<Uri?>,
    private val themeUri: MutableState<Uri?>,
    private val currentLocation: MutableState<Location?>,
    private val centerOnGpsTrigger: MutableState<Int>,
    private val previousTrack: MutableState<List<Location>>,
    private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>,
    private val destination: MutableState<PoiPoint?>,
    private val phoneBearing: MutableState<Float>,
    private val lastKnownBearing: MutableState<Float>,
    private val mapOffsetX: MutableState<Float>,
    private val mapOffsetY: MutableState<Float>,
    private val showBluetoothDialog: MutableState<Boolean>,
    private val activity: ComponentActivity,
    private val showSettingsDialog: MutableState<Boolean>,
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val ntripClient: NtripClient,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val showNtripDataDialog: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val epsgCode: MutableState<String>,
    private val ntripStatus: MutableState<String>,
    private val showMenu: MutableState<Boolean>,
    private val poiLocationToAdd: MutableState<Location?>,
    private val showAddPoiDialog: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val showStopRecordingDialog: MutableState<Boolean>,
    private val lastRecordingTime: MutableState<Long>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showAltitudeProfileDialog: MutableState<Boolean>,
    private val showPoiSelectionDialog: MutableState<Boolean>,
    private val loadGpxLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val mapLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val themeLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showSaveDialog: MutableState<Boolean>,
    private val showDeleteOptionsDialog: MutableState<Boolean>
) {
    // Declared as the invoke operator, so an instance is called like a composable function with
    // the scaffold's padding. That padding goes on the root Box so every overlay stays inside the
    // content area.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // 지도 화면
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // The non-null branch reads mapUri.value again with !! right after the check, so the
            // check and the argument come from the same composition pass.
            if (mapUri.value != null) {
                // Both track lists are converted from Location to LatLong on every recomposition
                // of this screen. The cost of that grows with the number of recorded points. The
                // offset states are passed through in metres.
                MapViewContainer(
                    modifier = Modifier.fillMaxSize(),
                    mapUri = mapUri.value!!,
                    themeUri = themeUri.value,
                    currentLocation = currentLocation.value,
                    centerOnGpsTrigger = centerOnGpsTrigger.value,
                    previousTrackPoints = previousTrack.value
                        .map { LatLong(it.latitude, it.longitude) },
                    recordingTrackPoints = recordingTrack.value
                        .map { LatLong(it.latitude, it.longitude) },
                    poiPoints = poiList.value,
                    destination = destination.value,
                    phoneBearing = phoneBearing.value,
                    gpsBearing = lastKnownBearing.value,
                    mapOffsetX = mapOffsetX.value,
                    mapOffsetY = mapOffsetY.value,
                )
            } else {
                // Without a map URI only this centred prompt is drawn underneath, but the info
                // bar, buttons and menu below are still placed on top of it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "지도 파일을 선택해주세요.")
                }
            }

            // Bluetooth/명령 안내 다이얼로그
            if (showBluetoothDialog.value) {
                // 바깥 영역 터치나 뒤로 가기로는 닫히지 않음
                val onDismiss = remember { {} }
                // This dialog offers only one exit, a button that swaps it for the settings
                // dialog. The remembered empty lambda keeps the same instance across
                // recompositions.
                AlertDialog(
                    onDismissRequest = onDismiss,
                    confirmButton = {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Both flags change in the same click. The Bluetooth dialog goes away
                            // and the settings dialog opens in a single recomposition, so the two
                            // are never shown together.
                            Button(onClick = {
                                showBluetoothDialog.value = false
                                showSettingsDialog.value = true
                            }) {
                                Text(text = "설정/NTRIP")
                            }
                        }
                    },
                    dismissButton = {},
                    title = { Text(text = "Bluetooth") },
                    text = { Text(text = "Bluetooth 장치를 연결해주세요.") }
                )
            }
            // 상단 정보 표시 (좌표, 정확도, 고도, 목적지 등)
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The whole bar is clickable and opens the NTRIP data dialog even when there is no
                // location yet and the bar only holds an empty Spacer.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable { showNtripDataDialog.value = true },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Copying the state into a local val lets Kotlin smart-cast it to non-null,
                    // which it can't do for a MutableState's value property.
                    val currentLocationValue = currentLocation.value
                    if (currentLocationValue != null) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The connection flag only picks the text colour: green while NTRIP is
                            // connected, white otherwise. It applies to the coordinate, accuracy
                            // and status lines alike.
                            val isConnected = isNtripConnected.value
                            val accuracy = currentLocationValue.accuracy
                            val altitude = currentLocationValue.altitude
                            val textColor = (if (isConnected) Color.Green else Color.White)

                            // 좌표 표시
                            val coordText = if (epsgCode.value == "4326") {
                                // The EPSG code is compared as a string, so only exactly "4326"
                                // prints raw latitude and longitude. Every other value goes
                                // through transformCoordinates. Locale.US fixes the decimal point
                                // as '.', for example "Lat: 37.5665000, Lon: 126.9780000",
                                // whatever the device language.
                                String.format(
                                    Locale.US,
                                    "Lat: %.7f, Lon: %.7f",
                                    currentLocationValue.latitude,
                                    currentLocationValue.longitude
                                )
                            } else {
                                // The remember is keyed on the location and the EPSG code, so the
                                // projection runs again only when one of them changes, not on
                                // every recomposition caused by other state. It sits inside a
                                // branch, which Compose allows because remembered slots are
                                // tracked by position.
                                val projected = remember(currentLocationValue, epsgCode.value) {
                                    transformCoordinates(
                                        currentLocationValue, epsgCode.value
                                    )
                                }
                                // A null result from transformCoordinates falls back to the same
                                // lat/lon format as the 4326 branch, so the bar never shows an
                                // empty coordinate line.
                                if (projected != null) {
                                    String.format(
                                        Locale.US,
                                        "X: %.3f, Y: %.3f",
                                        projected.x,
                                        projected.y
                                    )
                                } else {
                                    // 좌표 변환 실패 시 기본 좌표 표시 (fallback)
                                    String.format(
                                        Locale.US,
                                        "Lat: %.7f, Lon: %.7f",
                                        currentLocationValue.latitude,
                                        currentLocationValue.longitude
                                    )
                                }
                            }
                            Text(text = coordText, color = textColor)
                            // Location.accuracy and altitude are both in metres. With three and
                            // two decimals, an accuracy of 0.0123 and an altitude of 45.678 print
                            // as "오차: 0.012m, 고도: 45.68m".
                            Text(
                                text = String.format(
                                    Locale.US,
                                    "오차: %.3fm, 고도: %.2fm",
                                    accuracy,
                                    altitude
                                ), color = textColor
                            )
                            // The NTRIP status string is shown exactly as stored, in bold, so
                            // whatever the NTRIP callbacks write into it appears here directly.
                            Text(
                                text = ntripStatus.value,
                                color = textColor,
                                fontWeight = FontWeight.Bold
                            )

                            // 목적지 정보 표시
                            val currentDestination = destination.value
                            // Distance and direction are worked out again on every recomposition
                            // from the current fix to the destination's stored Location, so they
                            // follow each location update.
                            if (currentDestination != null) {
                                val distance =
                                    currentLocationValue.distanceTo(currentDestination.location)
                                // bearingTo returns degrees in the range -180 to 180. Adding 360
                                // and taking % 360 maps that to 0 to 360, so -90 becomes 270 and
                                // 45 stays 45 before it is turned into a compass label.
                                val bearing = currentLocationValue.bearingTo(
                                    currentDestination.location
                                )
                                val direction = degreesToCardinalDirection(
                                    (bearing + 360) % 360
                                )
                                // This format call passes no Locale, so unlike the lines above the
                                // decimal separator follows the device's default locale. For
                                // example, 1234.567 prints as "1234.57" with a US locale.
                                val formattedDistance = String.format("%.2f", distance)
                                Text(
                                    text = "목적지: ${currentDestination.name} - ${formattedDistance}m, $direction",
                                    color = Color.Cyan
                                )
                            }
                        }
                    } else {
                        // currentLocationValue가 null일 경우에도 Row 내부의 공간을 채우기 위해 Spacer 사용.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }

                // 메뉴 버튼 (우측 상단)
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Spacer (왼쪽 요소 차지)
                    Spacer(Modifier.weight(1f))
                    // The menu button and the counter sit in a right-aligned column. The Spacer
                    // with weight 1 before it pushes this column to the right edge below the info
                    // bar.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // 상단 메뉴 버튼
                        Button(onClick = {
                            showMenu.value = !showMenu.value
                        }) {
                            // The label mirrors showMenu, so the same button both opens and closes
                            // the bottom menu.
                            Text(text = if (showMenu.value) "Close" else "Menu")
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // 총 트랙 포인트 및 POI 개수 표시
                        val totalTrackPointsCount =
                            (previousTrack.value.size + recordingTrack.value.size)
                        // T counts finished and current track points together, and P counts POIs.
                        // With 120 previous points, 30 recorded points and 4 POIs this prints
                        // "T:150" above "P:4".
                        val trackAndPoiCounts = "T:" + totalTrackPointsCount + "\n" + "P:" + poiList.value
                            .size
                        Text(
                            text = trackAndPoiCounts,
                            modifier = Modifier
                                .background(
                                    Color.Black.copy(alpha = 0.5f)
                                )
                                .padding(horizontal = 4.dp, vertical = 0.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End
                        )
                    }
                }
            }
            // 우측 중앙 아이콘 버튼 그룹
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(16.dp)
                    .offset(y = 84.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The click copies the current fix into poiLocationToAdd, so the add-POI dialog
                // works with the position at the moment of the tap even if later updates arrive.
                // The button is disabled while there is no fix.
                IconButton(
                    onClick = {
                        // 현재 위치로 POI 추가 버튼
                        poiLocationToAdd.value = currentLocation.value
                        showAddPoiDialog.value = true
                    },
                    enabled = (currentLocation.value != null)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Place,
                        contentDescription = "POI 추가",
                        modifier = Modifier.size(36.dp)
                    )
                }

                // While recording, this button only asks for confirmation. isRecording itself is
                // not cleared here but by whatever handles showStopRecordingDialog.
                if (isRecording.value) {
                    IconButton(
                        onClick = {
                            showStopRecordingDialog.value = true
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "기록 중지",
                            modifier = Modifier.size(36.dp)
                        )
                    }

                } else {
                    // The order matters: the recording segment is appended to previousTrack before
                    // it is cleared, so no points are lost. The + operator builds a new list, so
                    // the state gets a new value and dependants recompose. For example, 100
                    // previous and 20 recording points become 120 previous and 0 recording.
                    IconButton(
                        onClick = {
                            // 이전 트랙에 현재 트랙을 합쳐 넣고, 현재 트랙은 초기화
                            previousTrack.value = previousTrack.value + recordingTrack.value
                            recordingTrack.value = emptyList()
                            isRecording.value = true
                            lastRecordingTime.value = 0L
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "기록 시작",
                            modifier = Modifier.size(36.dp)
                        )
                    }
                }

                // Only the change of this counter matters, because the map container reacts to a
                // new value, not to a particular number. Each tap adds one, so repeated taps keep
                // re-centring, and the button is disabled until there is a fix.
                IconButton(
                    onClick = {
                        centerOnGpsTrigger.value = centerOnGpsTrigger.value + 1
                    },
                    enabled = (currentLocation.value != null)
                ) {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = "현재 위치",
                        modifier = Modifier.size(36.dp)
                    )
                }

                // Like the buttons below, this one only raises a flag. The dialog it opens is
                // drawn by the code that owns showAboutDialog.
                IconButton(
                    onClick = { showAboutDialog.value = true }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = "정보",
                        modifier = Modifier.size(36.dp)
                    )
                }

                // Opens the altitude profile dialog through its flag. The screen itself does no
                // altitude calculation here.
                IconButton(
                    onClick = { showAltitudeProfileDialog.value = true }
                ) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowUp,
                        contentDescription = "고도 프로필",
                        modifier = Modifier.size(36.dp)
                    )
                }

                // Sets the POI selection flag. Choosing a POI there is what fills destination,
                // which drives the cyan destination line in the info bar.
                IconButton(
                    onClick = { showPoiSelectionDialog.value = true }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = "POI 선택",
                        modifier = Modifier.size(36.dp)
                    )
                }
            }
            // The bottom bar exists only while showMenu is true. Its padding comes before its
            // background, so the translucent black is inset from the screen edges.
            if (showMenu.value) {
                // 하단 메뉴 영역: 파일 선택, 저장, 삭제, 설정 아이콘 버튼 배치 (가로 한 줄)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(16.dp, 8.dp)
                        .background(
                            Color.Black.copy(alpha = 0.5f)
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = { loadGpxLauncher.launch("*/*") }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.AddCircle,
                                contentDescription = "GPX 불러오기",
                                modifier = Modifier.size(36.dp)
                            )
                        }
                        // Saving is offered as soon as any of the finished track, the current
                        // recording or the POI list has content. The button is disabled only when
                        // all three are empty.
                        IconButton(
                            onClick = {
                                showSaveDialog.value = true
                            },
                            enabled = (previousTrack.value
                                .isNotEmpty() || recordingTrack.value
                                .isNotEmpty() || poiList.value.isNotEmpty())
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Done,
                                contentDescription = "저장",
                                modifier = Modifier.size(36.dp)
                            )
                        }
                        // Map files are filtered by the generic binary MIME type
                        // "application/octet-stream". The picker returns a Uri to mapLauncher's
                        // callback, which is expected to update mapUri.
                        IconButton(onClick = {
                            val mapMimeTypes = arrayOf("application/octet-stream")
                            mapLauncher.launch(mapMimeTypes)
                        }) {
                            Icon(
                                imageVector = Icons.Filled.Home,
                                contentDescription = "지도 파일",
                                modifier = Modifier.size(36.dp)
                            )
                        }

                        // Theme files may carry either XML MIME type, so both are passed to the
                        // picker together.
                        IconButton(onClick = {
                            val themeMimeTypes = arrayOf("application/xml", "text/xml")
                            themeLauncher.launch(themeMimeTypes)
                        }) {
                            Icon(
                                imageVector = Icons.Filled.Edit,
                                contentDescription = "테마 파일",
                                modifier = Modifier.size(36.dp)
                            )
                        }

                        // Deletion only opens a dialog of options. No track or POI state is
                        // cleared directly from this screen.
                        IconButton(
                            onClick = {
                                showDeleteOptionsDialog.value = true
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Delete,
                                contentDescription = "삭제",
                                modifier = Modifier.size(36.dp)
                            )
                        }

                        // This is the same settings flag that the Bluetooth dialog's button sets,
                        // so both paths lead to the same settings dialog.
                        IconButton(
                            onClick = {
                                showSettingsDialog.value = true
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Settings,
                                contentDescription = "설정",
                                modifier = Modifier.size(36.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
