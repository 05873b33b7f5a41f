/*
 * Shows the app's map screen and feeds it positions. MainActivity gets location permission, and on
 * Android 12+ Bluetooth permission too, then composes MainScreen with one NtripClient. MainScreen
 * keeps its state in remembered MutableState holders and restores tracks and POIs from the
 * app_prefs SharedPreferences. It takes fixes from NtripClient callbacks and from a fused location
 * callback; each accepted fix updates currentLocation and, while recording, may be added to
 * recordingTrack. Boolean dialog flags chain user actions to document launchers, whose results are
 * handed to helpers that run the file work on Dispatchers.IO.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Entry activity. It only sets up graphics and permissions; all map and receiver logic lives in
 * MainScreen, which gets this activity's NtripClient.
 */
class MainActivity : ComponentActivity() {

    /**
     * One client per activity instance. The same object goes to MainScreen and, from there, to the
     * settings dialog and screen content, so they all share one connection.
     */
    private val ntripClient = NtripClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapsforge needs its graphic factory set up before any map view is built, so this runs
        // before setContent can be reached.
        AndroidGraphicFactory.createInstance(application)
        val locationPermissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Bluetooth scan and connect are runtime permissions only from Android 12 (API 31). Older
        // versions get the location pair alone.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationPermissions + listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            locationPermissions
        }
        // MainScreen requests location updates without checking, so it is composed only once a
        // location permission is granted.
        val showMainScreen = { setContent { MainScreen(ntripClient) } }
        // The launcher must be registered in onCreate, before the activity is started, so it is
        // created even when no request follows.
        val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (locationPermissions.any { results[it] == true }) {
                showMainScreen()
            } else {
                // With no location permission the screen cannot work, so the activity shows a
                // message and closes.
                Toast.makeText(this, "위치 권한이 필요합니다.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
        // The request is skipped only when every permission in the list is already granted. If any
        // one is missing, the whole list is asked for again.
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            showMainScreen()
        } else {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }

    var ntripStatus by mutableStateOf("비활성")
        private set

    var isNtripConnected by mutableStateOf(false)
        private set

    var showBluetoothDialog by mutableStateOf(false)

    private var rtkFixPlayed by mutableStateOf(false)

    var lastRecordingTime by mutableStateOf(0L)

    private var lastGngga by mutableStateOf("")

    private var lastRtcm by mutableStateOf("")
}

/**
 * MissingPermission is suppressed because MainScreen is composed only after onCreate has seen a
 * location permission granted.
 */
@SuppressLint("MissingPermission")
@Composable
fun MainScreen(ntripClient: NtripClient) {
    // context and activity are the same object. activity is the cast form, used to finish the app
    // and passed to MainScreenContent.
    val context = LocalContext.current
    val activity = LocalContext.current as? ComponentActivity
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keys used in this file: map_uri, theme_uri, recording_interval, epsg_code, map_offset_x/y,
    // tracks, pois and bt_device_address.
    // The device address is stored as last_bt_device_address, beside the ntrip_* settings.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    val gson = remember { Gson() }

    // 설정 관련 상태
    val mapUriState = remember { mutableStateOf(sharedPrefs.getUri(context, "map_uri")) }
    var mapUri by mapUriState
    val themeUriState = remember { mutableStateOf(sharedPrefs.getUri(context, "theme_uri")) }
    var themeUri by themeUriState
    val currentLocationState = remember { mutableStateOf<Location?>(null) }
    var currentLocation by currentLocationState
    // The number has no meaning of its own. Each increment is a signal to recenter on the GPS
    // position, which is why the 30-second loop below just adds one.
    val centerOnGpsTriggerState = remember { mutableStateOf(0) } // GPS 위치 중심 이동 트리거
    var centerOnGpsTrigger by centerOnGpsTriggerState
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    val previousTrackState = remember { mutableStateOf<List<Location>>(emptyList()) } // 불러온 트랙
    var previousTrack by previousTrackState
    val recordingTrackState = remember { mutableStateOf<List<Location>>(emptyList()) } // 새로 기록 중인 트랙
    var recordingTrack by recordingTrackState
    val poiListState = remember { mutableStateOf<List<PoiPoint>>(emptyList()) }
    var poiList by poiListState
    // Interval in seconds, default 5.0. The receiver path multiplies it by 1000 to compare against
    // millisecond timestamps.
    val recordingIntervalState = remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f)) }
    var recordingInterval by recordingIntervalState
    // Heading from location fixes. Each NMEA-built Location copies it, because NMEA data here
    // carries no bearing.
    val lastKnownBearingState = remember { mutableStateOf(0f) }
    var lastKnownBearing by lastKnownBearingState
    val phoneBearingState = remember { mutableStateOf(0f) } // 폰의 실제 방향 (회전 벡터 센서)
    var phoneBearing by phoneBearingState
    val destinationState = remember { mutableStateOf<PoiPoint?>(null) }
    var destination by destinationState
    val epsgCodeState = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    var epsgCode by epsgCodeState

    // Map offsets are loaded once here. They are read again only when the settings dialog closes.
    val mapOffsetXState = remember { mutableStateOf(sharedPrefs.getFloat("map_offset_x", 0f)) }
    var mapOffsetX by mapOffsetXState
    val mapOffsetYState = remember { mutableStateOf(sharedPrefs.getFloat("map_offset_y", 0f)) }
    var mapOffsetY by mapOffsetYState

    // --- 대화상자 상태 ---
    var showExitDialog by remember { mutableStateOf(false) }
    val showSaveDialogState = remember { mutableStateOf(false) }
    var showSaveDialog by showSaveDialogState
    val showStopRecordingDialogState = remember { mutableStateOf(false) }
    var showStopRecordingDialog by showStopRecordingDialogState
    val showAddPoiDialogState = remember { mutableStateOf(false) }
    var showAddPoiDialog by showAddPoiDialogState
    val showSettingsDialogState = remember { mutableStateOf(false) }
    var showSettingsDialog by showSettingsDialogState
    val showAboutDialogState = remember { mutableStateOf(false) }
    var showAboutDialog by showAboutDialogState
    val showDeleteOptionsDialogState = remember { mutableStateOf(false) }
    var showDeleteOptionsDialog by showDeleteOptionsDialogState
    var showConfirmDeleteTrackDialog by remember { mutableStateOf(false) }
    var showConfirmDeletePoisDialog by remember { mutableStateOf(false) }
    var showConfirmDeleteAllDialog by remember { mutableStateOf(false) }
    val poiLocationToAddState = remember { mutableStateOf<Location?>(null) }
    var poiLocationToAdd by poiLocationToAddState
    val showMenuState = remember { mutableStateOf(false) }
    val showAltitudeProfileDialogState = remember { mutableStateOf(false) }
    var showAltitudeProfileDialog by showAltitudeProfileDialogState
    val showPoiSelectionDialogState = remember { mutableStateOf(false) }
    var showPoiSelectionDialog by showPoiSelectionDialogState
    var showSavePoiFormatDialog by remember { mutableStateOf(false) }

    val showNtripDataDialogState = remember { mutableStateOf(false) }
    var showNtripDataDialog by showNtripDataDialogState

    // --- BT 장치 연결 및 데이터 상태 ---
    val ntripStatusState = remember { mutableStateOf("NTRIP 비활성") }
    var ntripStatus by ntripStatusState
    val isNtripConnectedState = remember { mutableStateOf(false) }
    var isNtripConnected by isNtripConnectedState
    // true from the start, so the Bluetooth dialog is open until the connect callback clears it.
    val showBluetoothDialogState = remember { mutableStateOf(true) } // 앱 시작 시 표시
    var showBluetoothDialog by showBluetoothDialogState
    // A plain map, not Compose state, so writing to it causes no recomposition. The latest GST
    // values stay in use for every later fix until another GST sentence replaces them.
    val gngstData = remember { mutableMapOf<String, Float>() }
    // RTK Fix 소리 재생을 위한 MediaPlayer 초기화
    val rtkFixPlayer = remember { android.media.MediaPlayer.create(context, R.raw.rtkfix) }
    // 연결 끊김 소리 재생을 위한 MediaPlayer 초기화
    val disconnectedPlayer = remember { android.media.MediaPlayer.create(context, R.raw.disconnected) }
    // Once set, nothing in this function resets it. So the RTK Fix sound plays at most once per
    // composition of MainScreen.
    var rtkFixPlayed by remember { mutableStateOf(false) }
    // Shared by both recording paths, the receiver callback and the fused location callback.
    // Whichever path records a point pushes the next allowed time forward for the other.
    val lastRecordingTimeState = remember { mutableStateOf(0L) }
    var lastRecordingTime by lastRecordingTimeState

    // NTRIP 송수신 데이터 표시용 상태
    var lastGngga by remember { mutableStateOf("전송된 GNGGA 없음") }
    var lastRtcm by remember { mutableStateOf("수신된 RTCM 없음") }

    // Leaves ntripStatus unchanged and reopens the Bluetooth dialog so the user can reconnect. The
    // sound is skipped if it is already playing, so a burst of disconnect events does not restart
    // it.
    fun onDisconnected() {
        isNtripConnected = false
        if (!disconnectedPlayer.isPlaying) {
            disconnectedPlayer.start()
        }
        showBluetoothDialog = true
    }

    // 수신기 위치 반영, RTK Fix 알림 및 트랙 기록
    fun onNmeaData(nmeaData: NmeaData) {
        // A fix with no latitude or longitude changes nothing, not even the status line.
        val lat = nmeaData.latitude
        val lon = nmeaData.longitude
        if (lat != null && lon != null) {
            // A position of exactly 0,0 is dropped silently, before the accuracy check can change
            // ntripStatus.
            if (lat == 0.0 && lon == 0.0) return

            // GNGST에서 파싱한 표준편차 값을 이용해 직접 정확도 계산
            val latStdDev = gngstData["latStdDev"]
            val lonStdDev = gngstData["lonStdDev"]

            // When the GST sigmas are present and both positive, accuracy is their root-sum-square
            // in metres; for example 0.3 and 0.4 give 0.5. Otherwise the HDOP number itself is
            // used as the accuracy. With no HDOP either it becomes 999 and the fix is rejected
            // below.
            val accuracy = if (latStdDev != null && lonStdDev != null && latStdDev > 0 && lonStdDev > 0) {
                sqrt(latStdDev.pow(2) + lonStdDev.pow(2))
            } else {
                nmeaData.hdop?.toFloat() ?: 999f
            }

            // 정확도가 30m를 초과하면 위치를 사용/저장하지 않음
            if (accuracy > 30f) {
                ntripStatus = "오차범위 초과: ${"%.2f".format(Locale.US, accuracy)}m"
                return
            }

            // The fix is wrapped in an android Location so the receiver path and the fused path
            // give the map and track the same type. A missing altitude becomes 0.0, and the time
            // is the phone's clock, not the receiver's.
            val newLocation = Location("NMEA").apply {
                latitude = lat
                longitude = lon
                altitude = nmeaData.altitude ?: 0.0
                this.accuracy = accuracy
                time = System.currentTimeMillis()
                bearing = lastKnownBearing
            }

            // 현재 위치는 항상 최신 위치로 업데이트
            currentLocation = newLocation

            // 시간 간격 전용 기록 로직
            if (isRecording) {
                val currentTime = System.currentTimeMillis()
                // 기록 시작 시 첫 위치를 바로 추가하거나, 설정된 시간이 지났을 때만 추가
                if (recordingTrack.isEmpty() || (currentTime - lastRecordingTime >= recordingInterval * 1000)) {
                    // A new list is assigned rather than the old one changed, so the state write
                    // is seen and the track on the map recomposes.
                    recordingTrack = recordingTrack + newLocation
                    lastRecordingTime = currentTime
                }
            }

            // RTK 상태 표시 및 사운드 처리
            val statusText = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
            ntripStatus = "RTK: $statusText (${nmeaData.satellites} 위성)"
            if (statusText == "RTK고정(FIX)" && !rtkFixPlayed) {
                if (!rtkFixPlayer.isPlaying) {
                    rtkFixPlayer.start()
                }
                rtkFixPlayed = true
            }
        }
    }

    fun onNmeaSentence(sentence: String) {
        // Both GPS-only and multi-constellation GGA sentences are kept as the latest position
        // sentence shown in the NTRIP data dialog.
        if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) {
            lastGngga = sentence.trim()
        }
        // GNGST(GPS Error Statistics) 문장 파싱
        if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
            // Splitting at "*" first removes the checksum, so the last field parses cleanly. In a
            // GST sentence, field 0 is the sentence ID and fields 6 and 7 are the latitude and
            // longitude error sigmas in metres.
            val parts = sentence.split("*")[0].split(",")
            if (parts.size >= 8) {
                // An empty or malformed field is stored as 0f. The accuracy code only uses the
                // sigmas when both are above 0, so 0 makes it fall back to HDOP.
                gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0f
                gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0f
            }
        }
    }

    // --- 앱 시작 시 데이터 로드 ---
    LaunchedEffect(Unit) {
        // 트랙, POI 등 로컬 데이터 로드
        try {
            // Saved points are restored into previousTrack, never recordingTrack, so recording
            // after a restart begins a new list. Each SerializableLocation is copied field by
            // field into a Location.
            val trackJson = sharedPrefs.getString("tracks", null)
            if (trackJson != null) {
                val type = object : com.google.gson.reflect.TypeToken<List<SerializableLocation>>() {}.type
                val loadedTracks: List<SerializableLocation> = gson.fromJson(trackJson, type)
                previousTrack = loadedTracks.map { serializableLoc ->
                    Location("restored").apply {
                        latitude = serializableLoc.latitude
                        longitude = serializableLoc.longitude
                        altitude = serializableLoc.altitude
                        time = serializableLoc.time
                        accuracy = serializableLoc.accuracy
                        this.bearing = serializableLoc.bearing
                    }
                }
            }

            // POIs are stored the same way, as a JSON list whose entries each hold one serialized
            // location and a name.
            val poiJson = sharedPrefs.getString("pois", null)
            if (poiJson != null) {
                val type = object : com.google.gson.reflect.TypeToken<List<SerializablePoiPoint>>() {}.type
                val loadedPois: List<SerializablePoiPoint> = gson.fromJson(poiJson, type)
                poiList = loadedPois.map { serializablePoi ->
                    PoiPoint(
                        location = Location("restored").apply {
                            latitude = serializablePoi.location.latitude
                            longitude = serializablePoi.location.longitude
                            altitude = serializablePoi.location.altitude
                            time = serializablePoi.location.time
                            accuracy = serializablePoi.location.accuracy
                            this.bearing = serializablePoi.location.bearing
                        },
                        name = serializablePoi.name
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure in either parse clears both keys, so one bad POI entry also drops the
            // saved track. State already set before the failure, such as a restored previousTrack,
            // is left in place.
            Toast.makeText(context, "데이터 복원 오류", Toast.LENGTH_SHORT).show()
            sharedPrefs.edit().remove("tracks").remove("pois").apply()
        }
    }

    // --- 앱이 백그라운드로 갈 때 트랙과 POI 저장 ---
    DisposableEffect(lifecycleOwner) {
        // The State holders go to the observer instead of their values, so whenever it runs it
        // sees the lists as they are then. Keying on lifecycleOwner re-registers it if the owner
        // changes.
        registerLifecycleObserver(lifecycleOwner, gson, sharedPrefs, previousTrackState, recordingTrackState, poiListState, this)
    }

    // NTRIP 연결 상태 및 수신 데이터 처리
    val ntripConnectionCallbacks = remember(context, isRecording, recordingInterval, lastRecordingTime) {
        // The instance is rebuilt whenever one of the keys changes, and lastRecordingTime changes
        // each time a point is recorded. The reconnect effect below keeps the first instance it
        // got, while SettingsDialog and MainScreenContent get the current one. The lambdas are
        // passed by position: connected, disconnected, error, status text, parsed NMEA, raw
        // sentence, and RTCM block.
        ConnectionCallbacks(
            {
                // A connection is reported as success only through this lambda, which also closes
                // the Bluetooth dialog opened at start.
                ntripStatus = "NTRIP 연결됨"
                isNtripConnected = true
                showBluetoothDialog = false
            },
            ::onDisconnected,
            { error ->
                ntripStatus = "NTRIP 오류: $error"
                isNtripConnected = false
                showBluetoothDialog = true
            },
            { status ->
                ntripStatus = status
            },
            ::onNmeaData,
            ::onNmeaSentence,
            { _, length ->
                val currentTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                lastRtcm = "$currentTime: $length bytes 수신"
            }
        )
    }

    // The system back action opens the exit dialog instead of closing the activity straight away.
    BackHandler { showExitDialog = true }

    // 앱 시작 시 NTRIP 자동 연결
    LaunchedEffect(Unit) {
        // Runs once when MainScreen enters composition. The lambda lets reconnect open the
        // Bluetooth dialog when it cannot connect.
        reconnect(context, sharedPrefs, ntripClient, ntripConnectionCallbacks) { showBluetoothDialog = it }
    }

    // 30초마다 자동으로 GPS 위치 중심으로 이동
    LaunchedEffect(Unit) {
        // The loop runs until MainScreen leaves composition, when LaunchedEffect cancels the
        // coroutine at delay. The first recenter comes 30 s after start, not at once.
        while (true) {
            delay(30000L) // 30초 대기
            centerOnGpsTrigger++
        }
    }

    // 나침반 센서 관리
    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // The listener writes the device heading into phoneBearingState, which MainScreenContent
        // receives.
        val sensorEventListener = MainScreenSensorEventListener(phoneBearingState)

        sensorManager.registerListener(sensorEventListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)

        // The same listener instance is given to the dispose result, so the listener that was
        // registered is the one taken off.
        SensorUnregisterEffect(sensorManager, sensorEventListener)
    }

    // GPS 위치 및 기록 관리
    // NTRIP 연결 중에는 수신기 위치를 사용
    // Only the newest location in each batch is used; earlier ones are ignored.
    // This is the same throttle as in the receiver callback, and both share
    // lastRecordingTime.
    val locationCallback = remember {
        // Created once, with no remember keys, so the object registered for updates stays the
        // same. It gets State holders, so each callback reads the current recording flag, interval
        // and connection state.
        MainScreenLocationCallback(lastKnownBearingState, isNtripConnectedState, currentLocationState, isRecordingState, recordingTrackState, lastRecordingTimeState, recordingIntervalState)
    }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Keyed on Unit, so updates are requested once per composition of MainScreen and removed when
    // it leaves.
    DisposableEffect(Unit) { locationUpdatesEffect(fusedLocationClient, locationCallback) }

    // The launcher gives null when the user cancels, and then nothing changes. The persistable
    // read grant keeps the picked file readable after a restart, which the saved map_uri depends
    // on.
    val mapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        it?.let { uri ->
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sharedPrefs.edit().putString("map_uri", uri.toString()).apply()
            mapUri = uri
        }
    }

    val themeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        it?.let { uri ->
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sharedPrefs.edit().putString("theme_uri", uri.toString()).apply()
            themeUri = uri
        }
    }

    // The file name is only a suggestion; the user picks where the file goes. The result goes to
    // exportTrackResult, which writes it off the main thread.
    val exportTrackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> exportTrackResult(scope, context, previousTrackState, recordingTrackState, uri) }

    val savePoiGpxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> savePoiGpxResult(scope, context, poiListState, uri) }

    val savePoiCsvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> savePoiCsvResult(scope, context, poiListState, epsgCodeState, uri) }

    // Unlike the map and theme pickers, no lasting permission is taken, because the file is read
    // once.
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        loadGpxResult(scope, context, previousTrackState, poiListState, it)
    }

    // --- 다이얼로그 UI ---
    if (showExitDialog) { AlertDialog(onDismissRequest = { showExitDialog = false }, confirmButton = { Button(onClick = { activity?.finish() }) { Text("종료") } }, dismissButton = { Button(onClick = { showExitDialog = false }) { Text("취소") } }, title = { Text("앱 종료") }, text = { Text("앱을 종료하시겠습니까?") }) }

    // Stopping appends the recorded points to previousTrack. The on-stop save then stores them
    // all under "tracks".
    // 기록 중지 대화상자 표시
    if (showStopRecordingDialog) { AlertDialog(onDismissRequest = { showStopRecordingDialog = false }, confirmButton = { Button(onClick = { isRecording = false; previousTrack = previousTrack + recordingTrack; recordingTrack = emptyList(); showStopRecordingDialog = false }) { Text("중지") } }, dismissButton = { Button(onClick = { showStopRecordingDialog = false }) { Text("취소") } }, title = { Text("기록 중지") }, text = { Text("트랙 기록을 중지하시겠습니까?") }) }
    // Track saving is enabled only when the loaded and recorded points together are not empty, the
    // same combined list the export writes. POI saving goes on to a second dialog to choose the
    // format.
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            confirmButton = {
                Button(onClick = {
                    showSaveDialog = false
                    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    exportTrackLauncher.launch("${timestamp}_T.gpx")
                }, enabled = (previousTrack + recordingTrack).isNotEmpty()) { Text("저장") }
            },
            dismissButton = { Button(onClick = { showSaveDialog = false; showSavePoiFormatDialog = true }, enabled = poiList.isNotEmpty()) { Text("POI 저장") } },
            title = { Text("저장") },
            text = { Text("저장할 항목을 선택하세요.") }) }
    // Both formats use the same timestamp file name with a _P suffix. Only the CSV path also gets
    // the EPSG code state.
    if (showSavePoiFormatDialog) { AlertDialog(onDismissRequest = { showSavePoiFormatDialog = false }, confirmButton = { Button(onClick = { showSavePoiFormatDialog = false; val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()); savePoiGpxLauncher.launch("${timestamp}_P.gpx") }) { Text("GPX") } }, dismissButton = { Button(onClick = { showSavePoiFormatDialog = false; val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()); savePoiCsvLauncher.launch("${timestamp}_P.csv") }) { Text("CSV") } }, title = { Text("POI 저장 형식") }, text = { Text("저장할 파일 형식을 선택하세요.") }) }

    // The confirm slot is left empty. All three choices sit in the dismiss slot, and each one
    // closes this dialog before opening its own confirmation.
    if (showDeleteOptionsDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteOptionsDialog = false },
            confirmButton = {},
            dismissButton = {
                Column {
                    Button(onClick = { showDeleteOptionsDialog = false; showConfirmDeleteTrackDialog = true }) { Text("트랙 삭제") }
                    Button(onClick = { showDeleteOptionsDialog = false; showConfirmDeletePoisDialog = true }) { Text("POI 삭제") }
                    Button(onClick = { showDeleteOptionsDialog = false; showConfirmDeleteAllDialog = true }) { Text("전체 삭제") }
                }
            },
            title = { Text("삭제") },
            text = { Text("삭제할 항목을 선택하세요.") }
        )
    }

    // Clearing the state matters as well as removing the key, because the next on-stop save would
    // otherwise write the old lists back.
    if (showConfirmDeleteTrackDialog) { AlertDialog(onDismissRequest = { showConfirmDeleteTrackDialog = false }, confirmButton = { Button(onClick = { previousTrack = emptyList(); recordingTrack = emptyList(); sharedPrefs.edit().remove("tracks").apply(); showConfirmDeleteTrackDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeleteTrackDialog = false }) { Text("취소") } }, title = { Text("트랙 삭제") }, text = { Text("트랙을 삭제하시겠습니까?") }) }
    // Removes only the POI list and its key; tracks and navigation state are left as they are.
    if (showConfirmDeletePoisDialog) { AlertDialog(onDismissRequest = { showConfirmDeletePoisDialog = false }, confirmButton = { Button(onClick = { poiList = emptyList(); sharedPrefs.edit().remove("pois").apply(); showConfirmDeletePoisDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeletePoisDialog = false }) { Text("취소") } }, title = { Text("POI 삭제") }, text = { Text("모든 POI를 삭제하시겠습니까?") }) }
    // Clears both tracks and the POIs in state and removes both keys in one edit.
    if (showConfirmDeleteAllDialog) { AlertDialog(onDismissRequest = { showConfirmDeleteAllDialog = false }, confirmButton = { Button(onClick = { previousTrack = emptyList(); recordingTrack = emptyList(); poiList = emptyList(); sharedPrefs.edit().remove("tracks").remove("pois").apply(); showConfirmDeleteAllDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeleteAllDialog = false }) { Text("취소") } }, title = { Text("전체 삭제") }, text = { Text("모든 트랙과 POI를 삭제하시겠습니까?") }) }
    // The !! holds because the condition has just checked poiLocationToAdd for null. The new POI
    // is added to the end and not saved here.
    if (showAddPoiDialog && poiLocationToAdd != null) { AddPoiDialog(poiLocation = poiLocationToAdd!!, epsgCode = epsgCode, onDismiss = { showAddPoiDialog = false }, onPoiAdded = { newPoi -> poiList = poiList + newPoi }) }
    // When the dialog closes, the EPSG code and map offsets are read again from sharedPrefs.
    // Anything the dialog wrote under those keys takes effect then. The recording interval comes
    // back straight through onIntervalSaved.
    if (showSettingsDialog) {
        SettingsDialog(
            ntripClient = ntripClient, // NTRIP 클라이언트 전달
            ntripConnectionCallbacks = ntripConnectionCallbacks,
            onDismissRequest = {
                epsgCode = sharedPrefs.getString("epsg_code", "5186") ?: "5186"
                mapOffsetX = sharedPrefs.getFloat("map_offset_x", 0f)
                mapOffsetY = sharedPrefs.getFloat("map_offset_y", 0f)
                showSettingsDialog = false
            },
            onIntervalSaved = { newInterval ->
                recordingInterval = newInterval
            },
        )
    }
    if (showAboutDialog) { AboutDialog(onDismiss = { showAboutDialog = false }) }
    // The profile covers loaded and recorded points together, in that order.
    if (showAltitudeProfileDialog) { AltitudeProfileDialog(track = previousTrack + recordingTrack, onDismiss = { showAltitudeProfileDialog = false }) }

    // Choosing a POI sets destination, and stopping navigation clears it. Both also close the
    // dialog.
    if (showPoiSelectionDialog) {
        PoiSelectionDialog(
            poiList = poiList,
            currentLocation = currentLocation,
            onNavigate = { poi -> destination = poi; showPoiSelectionDialog = false },
            onStopNavigation = { destination = null; showPoiSelectionDialog = false },
            onDismiss = { showPoiSelectionDialog = false }
        )
    }

    if (showNtripDataDialog) {
        NtripDataDialog(
            lastGngga = lastGngga,
            lastRtcm = lastRtcm,
            onDismissRequest = { showNtripDataDialog = false }
        )
    }

    // --- 화면 구성 ---
    Scaffold {
        // MainScreenContent returns a composable that takes the Scaffold's padding, so it is
        // called straight away with it. activity!! means the composition context must be a
        // ComponentActivity, or this throws.
        MainScreenContent(
            mapUriState, themeUriState, currentLocationState, centerOnGpsTriggerState, previousTrackState,
            recordingTrackState, poiListState, destinationState, phoneBearingState, lastKnownBearingState, mapOffsetXState,
            mapOffsetYState, showBluetoothDialogState, activity!!, showSettingsDialogState, sharedPrefs, context,
            ntripClient, ntripConnectionCallbacks, showNtripDataDialogState, isNtripConnectedState, epsgCodeState,
            ntripStatusState, showMenuState, poiLocationToAddState, showAddPoiDialogState, isRecordingState,
            showStopRecordingDialogState, lastRecordingTimeState, showAboutDialogState,
            showAltitudeProfileDialogState, showPoiSelectionDialogState, loadGpxLauncher, mapLauncher,
            themeLauncher, showSaveDialogState, showDeleteOptionsDialogState
        )(it)
    }
}

// 저장된 장치로 NTRIP 재연결
private fun reconnect(context: Context, sharedPrefs: android.content.SharedPreferences, ntripClient: NtripClient, ntripCallbacks: ConnectionCallbacks, onShowDialog: (Boolean) -> Unit) {
    // Reconnecting needs a saved device address and a non-blank server and mountpoint. The user
    // name and password may be empty, and the port defaults to 2101.
    val savedAddress = sharedPrefs.getString("last_bt_device_address", null)
    val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
    val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
    val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
    val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
    val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

    if (savedAddress != null && ntripServer.isNotBlank() && ntripMountpoint.isNotBlank()) {
        // On a phone with no Bluetooth the adapter is null. The lookup then gives null and takes
        // the "device not found" branch.
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // Only bonded devices are searched, so a device that has been unpaired is not found even
        // if it is nearby.
        val device = bluetoothAdapter?.bondedDevices?.find { it.address == savedAddress }
        if (device != null) {
            // If the port does not parse as a number, for example "21o1", nothing more happens: no
            // connect, no message and no dialog.
            val port = ntripPort.toIntOrNull()
            if (port != null) {
                Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${device.name}", Toast.LENGTH_SHORT).show()
                // The result comes back through ntripCallbacks. Success closes the Bluetooth
                // dialog; an error or disconnect reopens it.
                ntripClient.connect(ntripServer, port, ntripUser, ntripPassword, ntripMountpoint, device, ntripCallbacks)
            }
        } else {
            Toast.makeText(context, "저장된 장치를 찾을 수 없습니다. 설정을 확인하세요.", Toast.LENGTH_SHORT).show()
            onShowDialog(true)
        }
    } else {
        Toast.makeText(context, "NTRIP 설정이 완료되지 않았습니다.", Toast.LENGTH_SHORT).show()
        onShowDialog(true)
    }
}

/**
 * 트랙 내보내기 파일 선택 결과 처리
 * @param scope 코루틴 스코프
 * @param context 안드로이드 컨텍스트
 * @param previousTrack 이전 트랙 포인트
 * @param recordingTrack 기록 중인 트랙 포인트
 * @param uri 선택된 파일 URI
 */
private fun exportTrackResult(
    scope: CoroutineScope,
    context: Context,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    uri: Uri?
) {
    // A null URI means the user cancelled the picker. The State holders are passed on, so the
    // lists are read when the write runs, not when the picker opened.
    uri?.let { uri ->
        scope.launch(Dispatchers.IO) {
            exportTrack(context, uri, previousTrack, recordingTrack)
        }
    }
}

/**
 * POI GPX 저장 파일 선택 결과 처리
 * @param scope 코루틴 스코프
 * @param context 안드로이드 컨텍스트
 * @param poiList 전체 POI 리스트
 * @param uri 선택된 파일 URI
 */
private fun savePoiGpxResult(
    scope: CoroutineScope,
    context: Context,
    poiList: MutableState<List<PoiPoint>>,
    uri: Uri?
) {
    // Does nothing when the picker was cancelled. Otherwise it writes the current POI list in a
    // coroutine on the IO dispatcher.
    uri?.let { uri ->
        scope.launch(Dispatchers.IO) {
            savePoiGpx(context, uri, poiList)
        }
    }
}

/**
 * POI CSV 저장 파일 선택 결과 처리
 * @param scope 코루틴 스코프
 * @param context 안드로이드 컨텍스트
 * @param poiList 전체 POI 리스트
 * @param epsgCode 사용자 좌표계(EPSG)
 * @param uri 선택된 파일 URI
 */
private fun savePoiCsvResult(
    scope: CoroutineScope,
    context: Context,
    poiList: MutableState<List<PoiPoint>>,
    epsgCode: MutableState<String>,
    uri: Uri?
) {
    // Same as the GPX path, plus the EPSG state, so the CSV uses the code chosen when the write
    // runs.
    uri?.let { uri ->
        scope.launch(Dispatchers.IO) {
            savePoiCsv(context, uri, poiList, epsgCode)
        }
    }
}

/**
 * GPX 파일 로드 결과 처리
 * @param scope 코루틴 스코프
 * @param context 안드로이드 컨텍스트
 * @param previousTrack 이전 트랙 포인트
 * @param poiList 전체 POI 리스트
 * @param uri 선택된 파일 URI
 */
private fun loadGpxResult(
    scope: CoroutineScope,
    context: Context,
    previousTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    uri: Uri?
) {
    // Loaded data goes into previousTrack and poiList through their holders. The recording in
    // progress is not touched.
    uri?.let { uri ->
        scope.launch(Dispatchers.IO) {
            loadGpx(context, uri, previousTrack, poiList)
        }
    }
}

/**
 * 위치 업데이트 이펙트 설정
 */
@SuppressLint("MissingPermission")
private fun DisposableEffectScope.locationUpdatesEffect(
    fusedLocationClient: FusedLocationProviderClient,
    locationCallback: MainScreenLocationCallback
): DisposableEffectResult {
    // Asks for high-accuracy fixes about once every 1000 ms.
    val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        1000L
    ).build()

    // 위치 업데이트 요청 직접 수행
    fusedLocationClient.requestLocationUpdates(
        locationRequest,
        locationCallback,
        Looper.getMainLooper()
    )

    // 컴포저블이 사라질 때 업데이트 중지
    // Removal needs the same callback instance that was registered. Without this, updates keep
    // arriving after the effect leaves composition.
    return LocationUpdatesEffect(fusedLocationClient, locationCallback)
}

/**
 * NTRIP 데이터 다이얼로그 표시
 * @param lastGngga 마지막 GNGGA 메시지
 * @param lastRtcm 마지막 RTCM 메시지
 * @param onDismissRequest 다이얼로그 닫기 콜백
 */
@Composable
fun NtripDataDialog(
    lastGngga: String,
    lastRtcm: String,
    onDismissRequest: () -> Unit
) {
    // The close button and a tap outside both call the same onDismissRequest. The two strings are
    // shown as given, under bold labels.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) { Text("닫기") }
        },
        title = { Text("NTRIP 데이터") },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                Text(lastGngga)
                Spacer(modifier = Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
