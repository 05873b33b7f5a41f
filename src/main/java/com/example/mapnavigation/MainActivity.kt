package com.example.mapnavigation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Location updates are requested here without a permission check, so location permission must
 * already be granted before this screen is composed.
 */
@SuppressLint("MissingPermission")
@Composable
fun MainScreen(ntripClient: NtripClient) {
    val context = LocalContext.current
    // This is null when the context is not a ComponentActivity, and then the exit buttons do
    // nothing.
    val activity = LocalContext.current as? ComponentActivity
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keys used in this file: map_uri, theme_uri, recording_interval, epsg_code, map_offset_x/y,
    // tracks, pois and bt_device_address.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", ComponentActivity.MODE_PRIVATE) }
    val gson = remember { Gson() }

    // 설정 관련 상태
    var mapUri by remember { mutableStateOf(sharedPrefs.getUri(context, "map_uri")) }
    var themeUri by remember { mutableStateOf(sharedPrefs.getUri(context, "theme_uri")) }
    var currentLocation by remember { mutableStateOf<Location?>(null) }
    var centerOnGpsTrigger by remember { mutableStateOf(0) } // GPS 위치 중심 이동 트리거
    var isRecording by remember { mutableStateOf(false) }
    var previousTrack by remember { mutableStateOf<List<Location>>(emptyList()) } // 불러온 트랙
    var recordingTrack by remember { mutableStateOf<List<Location>>(emptyList()) } // 새로 기록 중인 트랙
    var poiList by remember { mutableStateOf<List<PoiPoint>>(emptyList()) }
    // The interval is in seconds and is compared against milliseconds after multiplying by 1000.
    var recordingInterval by remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f)) }
    var bearing by remember { mutableStateOf(0f) }
    var phoneBearing by remember { mutableStateOf(0f) } // 폰의 실제 방향 (회전 벡터 센서)
    var destination by remember { mutableStateOf<PoiPoint?>(null) }
    // If no EPSG code is stored, "5186" is used, and the same fallback applies if the stored value
    // is null.
    var epsgCode by remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }

    var mapOffsetX by remember { mutableStateOf(sharedPrefs.getFloat("map_offset_x", 0f)) }
    var mapOffsetY by remember { mutableStateOf(sharedPrefs.getFloat("map_offset_y", 0f)) }

    // --- 대화상자 상태 ---
    var showExitDialog by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    var showStopRecordingDialog by remember { mutableStateOf(false) }
    var showAddPoiDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showDeleteOptionsDialog by remember { mutableStateOf(false) }
    var showConfirmDeleteTrackDialog by remember { mutableStateOf(false) }
    var showConfirmDeletePoisDialog by remember { mutableStateOf(false) }
    var showConfirmDeleteAllDialog by remember { mutableStateOf(false) }
    var poiLocationToAdd by remember { mutableStateOf<Location?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showAltitudeProfileDialog by remember { mutableStateOf(false) }
    var showPoiSelectionDialog by remember { mutableStateOf(false) }
    var showSavePoiFormatDialog by remember { mutableStateOf(false) }

    var showNtripDataDialog by remember { mutableStateOf(false) }

    // --- BT 장치 연결 및 데이터 상태 ---
    var ntripStatus by remember { mutableStateOf("NTRIP 비활성") }
    var isNtripConnected by remember { mutableStateOf(false) }
    // This starts true and is cleared only by the connected callback, so the dialog stays up until
    // a receiver connects.
    var showBluetoothDialog by remember { mutableStateOf(true) } // 앱 시작 시 표시
    val gngstData = remember { mutableMapOf<String, String>() }
    // RTK Fix 소리 재생을 위한 MediaPlayer 초기화
    val rtkFixPlayer = remember { android.media.MediaPlayer.create(context, R.raw.rtkfix) }
    // 연결 끊김 소리 재생을 위한 MediaPlayer 초기화
    val disconnectedPlayer = remember { android.media.MediaPlayer.create(context, R.raw.disconnected) }
    var rtkFixPlayed by remember { mutableStateOf(false) }
    var lastRecordingTime by remember { mutableStateOf(0L) }

    // NTRIP 송수신 데이터 표시용 상태
    var lastGngga by remember { mutableStateOf("전송된 GNGGA 없음") }
    var lastRtcm by remember { mutableStateOf("수신된 RTCM 없음") }

    // --- 앱 시작 시 데이터 로드 ---
    LaunchedEffect(Unit) {
        // 트랙, POI 등 로컬 데이터 로드
        try {
            val trackJson = sharedPrefs.getString("tracks", null)
            if (trackJson != null) {
                // An anonymous TypeToken subclass keeps the List element type, which Gson needs to
                // build SerializableLocation items instead of maps.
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
            Toast.makeText(context, "데이터 복원 오류", Toast.LENGTH_SHORT).show()
            sharedPrefs.edit().remove("tracks").remove("pois").apply()
        }
    }

    // --- 앱이 백그라운드로 갈 때 트랙과 POI 저장 ---
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // The in-progress points are saved merged with the loaded track under one key, and
                // recordingTrack itself is left as is.
                val serializableTrack = (previousTrack + recordingTrack).map {
                    SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
                }
                val serializablePois = poiList.map {
                    val loc = it.location
                    SerializablePoiPoint(SerializableLocation(loc.latitude, loc.longitude, loc.altitude, loc.time, loc.accuracy, loc.bearing), it.name)
                }
                sharedPrefs.edit()
                    .putString("tracks", gson.toJson(serializableTrack))
                    .putString("pois", gson.toJson(serializablePois))
                    .apply()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // NTRIP 연결 상태 및 수신 데이터 처리
    val ntripConnectionCallbacks = remember(context, isRecording, recordingInterval, lastRecordingTime) {
        ConnectionCallbacks(
            {
                ntripStatus = "NTRIP 연결됨"
                isNtripConnected = true
                showBluetoothDialog = false
            },
            {
                disconnectedPlayer?.start()
                isNtripConnected = false
                showBluetoothDialog = true
            },
            { error ->
                ntripStatus = "NTRIP 오류: $error"
                isNtripConnected = false
                showBluetoothDialog = true
            },
            { status ->
                ntripStatus = status
            },
            { location ->
                // 수신기 위치 반영, RTK Fix 알림 및 트랙 기록
                currentLocation = location
                bearing = location.bearing
                // The fix test reads key "Q" from gngstData and treats "4" as RTK fixed. Any other
                // value, or a missing key, counts as not fixed.
                val isRtkFixed = gngstData["Q"] == "4"
                // The sound plays once when the state changes into a fix. Losing the fix re-arms
                // it, so fixed → float → fixed plays twice.
                if (isRtkFixed && !rtkFixPlayed) {
                    rtkFixPlayer?.start()
                    rtkFixPlayed = true
                } else if (!isRtkFixed) {
                    rtkFixPlayed = false
                }
                // elapsedRealtime is monotonic, so wall-clock changes do not disturb the spacing.
                // With interval 5.0, a point arriving 4999 ms after the last recorded one is
                // dropped, and one at 5000 ms is kept.
                val elapsedTime = SystemClock.elapsedRealtime() - lastRecordingTime
                if (isRecording && elapsedTime >= recordingInterval * 1000) {
                    recordingTrack = recordingTrack + location
                    // The clock is read again rather than reusing the earlier reading. The gap
                    // between the two calls is negligible, but the next interval starts from this
                    // moment.
                    lastRecordingTime = SystemClock.elapsedRealtime()
                }
            },
            { gngga ->
                lastGngga = gngga
            },
            { _, length ->
                val currentTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                lastRtcm = "$currentTime: $length bytes 수신"
            }
        )
    }

    // Back never leaves directly; it always asks for confirmation first.
    BackHandler { showExitDialog = true }

    // 저장된 장치로 NTRIP 재연결
    fun reconnect() {
        val deviceAddress = sharedPrefs.getString("bt_device_address", null)
        if (deviceAddress != null) {
            ntripClient.connect(context, deviceAddress, ntripConnectionCallbacks)
        } else {
            showBluetoothDialog = true
        }
    }

    // 앱 시작 시 NTRIP 자동 연결
    LaunchedEffect(Unit) {
        reconnect()
    }

    // 30초마다 자동으로 GPS 위치 중심으로 이동
    LaunchedEffect(Unit) {
        // This loop runs until the composable leaves the composition. The Map only sees the
        // counter change, so each increment is one recenter request every 30 s.
        while (true) {
            delay(30000L) // 30초 대기
            centerOnGpsTrigger++
        }
    }

    // 나침반 센서 관리
    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        val sensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // 회전 벡터에서 방위각(azimuth) 계산
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // orientation[0] is the azimuth in radians, from -π to π, so this yields
                // -180..180. For example, -π/2 becomes -90, not 270.
                phoneBearing = Math.toDegrees(orientation[0].toDouble()).toFloat()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        // SENSOR_DELAY_UI limits the update rate, since phoneBearing is only used for display.
        sensorManager.registerListener(sensorEventListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)

        onDispose {
            sensorManager.unregisterListener(sensorEventListener)
        }
    }

    // GPS 위치 및 기록 관리
    val locationCallback = remember {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest location in each batch is used; earlier ones are ignored.
                locationResult.lastLocation?.let { loc ->
                    // NTRIP 연결 중에는 수신기 위치를 사용
                    if (!isNtripConnected) {
                        currentLocation = loc // 위치 정보 갱신
                        bearing = loc.bearing
                        val elapsedTime = SystemClock.elapsedRealtime() - lastRecordingTime
                        // This is the same throttle as in the receiver callback, and both share
                        // lastRecordingTime.
                        if (isRecording && elapsedTime >= recordingInterval * 1000) {
                            recordingTrack = recordingTrack + loc
                            lastRecordingTime = SystemClock.elapsedRealtime()
                        }
                    }
                }
            }
        }
    }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    DisposableEffect(Unit) {
        // A fix is requested every 1000 ms, and fixes are accepted as often as every 500 ms if
        // other clients trigger them.
        val locationRequest = LocationRequest.create().apply {
            interval = 1000
            fastestInterval = 500 // 0.5초
            priority = Priority.PRIORITY_HIGH_ACCURACY
        }
        // Callbacks are delivered on the main looper, so the Compose state writes in
        // locationCallback happen on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())

        onDispose { fusedLocationClient.removeLocationUpdates(locationCallback) }
    }

    // The persistable grant keeps the stored URI readable after a restart, when it is read back
    // from preferences.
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

    // The exported track is the loaded track followed by the in-progress points, taken at the
    // moment the file is chosen.
    val exportTrackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> uri?.let { scope.launch { saveTrackAsGpx(context, previousTrack + recordingTrack, it) } } }

    val savePoiGpxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> uri?.let { scope.launch { savePoisAsGpx(context, poiList, it) } } }

    val savePoiCsvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> uri?.let { scope.launch { savePoisAsCsv(context, poiList, epsgCode, it) } } }

    // The URI is passed through even when it is null, which is what GetContent returns on cancel.
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        scope.launch { loadGpxFile(context, it, { loadedTrack -> previousTrack = loadedTrack }, { loadedPois -> poiList = loadedPois }) }
    }

    // --- 다이얼로그 UI ---
    if (showExitDialog) { AlertDialog(onDismissRequest = { showExitDialog = false }, confirmButton = { Button(onClick = { activity?.finish() }) { Text("종료") } }, dismissButton = { Button(onClick = { showExitDialog = false }) { Text("취소") } }, title = { Text("앱 종료") }, text = { Text("앱을 종료하시겠습니까?") }) }

    // Stopping appends the recorded points to previousTrack. The on-pause save then stores them
    // all under "tracks".
    if (showStopRecordingDialog) { AlertDialog(onDismissRequest = { showStopRecordingDialog = false }, confirmButton = { Button(onClick = { isRecording = false; previousTrack = previousTrack + recordingTrack; recordingTrack = emptyList(); showStopRecordingDialog = false }) { Text("중지") } }, dismissButton = { Button(onClick = { showStopRecordingDialog = false }) { Text("취소") } }, title = { Text("기록 중지") }, text = { Text("트랙 기록을 중지하시겠습니까?") }) }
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
    // Timestamps use Locale.US so the file names always contain ASCII digits. Suffix _P marks POI
    // files, and _T marks track files.
    if (showSavePoiFormatDialog) { AlertDialog(onDismissRequest = { showSavePoiFormatDialog = false }, confirmButton = { Button(onClick = { showSavePoiFormatDialog = false; val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()); savePoiGpxLauncher.launch("${timestamp}_P.gpx") }) { Text("GPX") } }, dismissButton = { Button(onClick = { showSavePoiFormatDialog = false; val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()); savePoiCsvLauncher.launch("${timestamp}_P.csv") }) { Text("CSV") } }, title = { Text("POI 저장 형식") }, text = { Text("저장할 파일 형식을 선택하세요.") }) }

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

    // Clearing the state matters as well as removing the key, because the next on-pause save would
    // otherwise write the old lists back.
    if (showConfirmDeleteTrackDialog) { AlertDialog(onDismissRequest = { showConfirmDeleteTrackDialog = false }, confirmButton = { Button(onClick = { previousTrack = emptyList(); recordingTrack = emptyList(); sharedPrefs.edit().remove("tracks").apply(); showConfirmDeleteTrackDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeleteTrackDialog = false }) { Text("취소") } }, title = { Text("트랙 삭제") }, text = { Text("트랙을 삭제하시겠습니까?") }) }
    if (showConfirmDeletePoisDialog) { AlertDialog(onDismissRequest = { showConfirmDeletePoisDialog = false }, confirmButton = { Button(onClick = { poiList = emptyList(); sharedPrefs.edit().remove("pois").apply(); showConfirmDeletePoisDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeletePoisDialog = false }) { Text("취소") } }, title = { Text("POI 삭제") }, text = { Text("모든 POI를 삭제하시겠습니까?") }) }
    if (showConfirmDeleteAllDialog) { AlertDialog(onDismissRequest = { showConfirmDeleteAllDialog = false }, confirmButton = { Button(onClick = { previousTrack = emptyList(); recordingTrack = emptyList(); poiList = emptyList(); sharedPrefs.edit().remove("tracks").remove("pois").apply(); showConfirmDeleteAllDialog = false }) { Text("삭제") } }, dismissButton = { Button(onClick = { showConfirmDeleteAllDialog = false }) { Text("취소") } }, title = { Text("전체 삭제") }, text = { Text("모든 트랙과 POI를 삭제하시겠습니까?") }) }
    // poiLocationToAdd is set together with showAddPoiDialog on long press, so the !! holds on
    // that path.
    if (showAddPoiDialog && poiLocationToAdd != null) { AddPoiDialog(poiLocation = poiLocationToAdd!!, epsgCode = epsgCode, onDismiss = { showAddPoiDialog = false }, onPoiAdded = { newPoi -> poiList = poiList + newPoi }) }
    if (showSettingsDialog) {
        SettingsDialog(
            ntripClient = ntripClient, // NTRIP 클라이언트 전달
            callbacks = ntripConnectionCallbacks,
            onDismiss = {
                mapOffsetX = sharedPrefs.getFloat("map_offset_x", 0f)
                mapOffsetY = sharedPrefs.getFloat("map_offset_y", 0f)
                showSettingsDialog = false
            },
            onInterval = { newInterval ->
                recordingInterval = newInterval
            },
        )
    }
    if (showAboutDialog) { AboutDialog(onDismiss = { showAboutDialog = false }) }
    // The altitude profile shows the loaded and in-progress points as one track.
    if (showAltitudeProfileDialog) { AltitudeProfileDialog(track = previousTrack + recordingTrack, onDismiss = { showAltitudeProfileDialog = false }) }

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
            gngga = lastGngga,
            rtcm = lastRtcm,
            onDismiss = { showNtripDataDialog = false }
        )
    }

    // --- 화면 구성 ---
    Scaffold {
        Column(modifier = Modifier.fillMaxSize()) {
            TopActionBar(
                phoneBearing = phoneBearing,
                rotation = bearing,
                onNtripStatusClick = { showNtripDataDialog = true },
                onOpenMap = { mapLauncher.launch(arrayOf("image/*")) },
                onOpenTheme = { themeLauncher.launch(arrayOf("text/xml", "application/xml")) },
                onSave = { showSaveDialog = true },
                onLoad = { loadGpxLauncher.launch("*/*") },
                onSettings = { showSettingsDialog = true },
                onExit = { activity?.finish() },
                // NTRIP 연결 상태 표시
                isNtripConnected = isNtripConnected
            )

            Column(modifier = Modifier.weight(1f)) {
                Map(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    bitmapUri = mapUri,
                    themeUri = themeUri,
                    mapOffsetX = mapOffsetX,
                    mapOffsetY = mapOffsetY,
                    centerTargetOnScreen = true,
                    previousTrack = previousTrack,
                    recordingTrack = recordingTrack,
                    poiList = poiList,
                    currentLocation = currentLocation,
                    destination = destination?.location,
                    onPoiLongPress = { loc -> poiLocationToAdd = loc; showAddPoiDialog = true },
                    centerOnGpsTrigger = centerOnGpsTrigger
                )
            }

            BottomMenuBar(
                onToggleRecording = { isRecording = !isRecording; if (isRecording) { recordingTrack = emptyList(); lastRecordingTime = SystemClock.elapsedRealtime() } else { showSaveDialog = true } },
                onDeletePOI = { showDeleteOptionsDialog = true },
                onToggleEdit = {
                    // 기록 중지 대화상자 표시
                    showStopRecordingDialog = true
                },
                onMenuToggle = { showMenu = !showMenu },
                onAbout = { showAboutDialog = true },
                onTits = { Toast.makeText(context, "TITS 서버와 연결 시도...", Toast.LENGTH_SHORT).show() },
                showMenu = showMenu,
                isRecording = isRecording,
                onAltitudeProfile = { showAltitudeProfileDialog = true },
                onPoiSelection = { showPoiSelectionDialog = true }
            )
        }
    }
}
