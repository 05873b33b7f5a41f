package com.example.mapnavigation

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    previousTrack: MutableState<List<LocationPoint>>,
    recordingTrack: MutableState<List<LocationPoint>>,
    uri: Uri?
) {
    // A null uri means no file was chosen, and nothing is launched. Writing the file runs on
    // Dispatchers.IO, off the main thread.
    uri?.let { uri ->
        scope.launch(Dispatchers.IO) {
            // The state holders are passed, not copies of their lists, so the export sees whatever
            // they hold when this job runs.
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
    poiList: MutableState<List<PoiData>>,
    uri: Uri?
) {
    // Null uri: nothing is saved. The save runs on Dispatchers.IO.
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
    poiList: MutableState<List<PoiData>>,
    epsgCode: MutableState<String>,
    uri: Uri?
) {
    // Null uri: nothing is saved. epsgCode is passed as state and read only when this job runs.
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
    previousTrack: MutableState<List<LocationPoint>>,
    poiList: MutableState<List<PoiData>>,
    uri: Uri?
) {
    // Null uri: nothing is loaded. The load runs on Dispatchers.IO and receives the state holders
    // it may update.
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
    locationCallback: LocationCallback
): DisposableEffectResult {
    // High-accuracy fixes are requested every 1000 ms. Passing the main looper makes
    // locationCallback run on the main thread.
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
    return onDispose {
        // Removal needs the same callback instance that was registered. Without this, updates keep
        // arriving after the effect leaves composition.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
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
    // The close button and dismissing outside the dialog both call the same onDismissRequest.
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
