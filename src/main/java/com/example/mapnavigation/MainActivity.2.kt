package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : ComponentActivity() {

	private fun saveTracksAndPois(event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) {
            val allTracks = previousTrack + recordingTrack
            val serializableTracks = allTracks.map {
                SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
            }
            val tracksJson = gson.toJson(serializableTracks)
            sharedPrefs.edit().putString("tracks", tracksJson).apply()

            val serializablePois = poiList.map {
                SerializablePoiPoint(
                    it.name,
                    SerializableLocation(it.location.latitude, it.location.longitude, it.location.altitude, it.location.time, it.location.accuracy, it.location.bearing)
                )
            }
            val poisJson = gson.toJson(serializablePois)
            sharedPrefs.edit().putString("pois", poisJson).apply()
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

    private fun onDisconnected() {
        isNtripConnected = false
        if (!disconnectedPlayer.isPlaying) {
            disconnectedPlayer.start()
        }
        showBluetoothDialog = true
    }

    private fun onNmeaData(nmeaData: NmeaData) {
		val lat = nmeaData.latitude
		val lon = nmeaData.longitude
		if (lat != null && lon != null) {
			// A position of exactly 0,0 is treated as having no fix and is ignored.
			if (lat == 0.0 && lon == 0.0) return

			// GNGST에서 파싱한 표준편차 값을 이용해 직접 정확도 계산
			val latStdDev = gngstData["latStdDev"]
			val lonStdDev = gngstData["lonStdDev"]

			// Combines the GST latitude and longitude standard deviations into one horizontal
			// error, e.g. 0.03 m and 0.04 m give 0.05 m. If either is missing or zero, HDOP is
			// used instead, and with no HDOP the value 999 makes the 30 m check reject the fix.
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

			val newLocation = Location("NMEA").apply {
				latitude = lat
				longitude = lon
				altitude = nmeaData.altitude ?: 0.0
				this.accuracy = accuracy
				// This is the receive time on the phone, not the GNSS time.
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
					recordingTrack = recordingTrack + newLocation
					lastRecordingTime = currentTime
				}
			}

			// RTK 상태 표시 및 사운드 처리
			val statusText = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
			ntripStatus = "RTK: $statusText (${nmeaData.satellites} 위성)"
			// The fix sound plays at most once while rtkFixPlayed stays true.
			if (statusText == "RTK고정(FIX)" && !rtkFixPlayed) {
				if (!rtkFixPlayer.isPlaying) {
					rtkFixPlayer.start()
				}
				rtkFixPlayed = true
			}
		}
    }

    private fun onNmeaSentence(sentence: String) {
        if (sentence.startsWith("\$GPGGA") || sentence.startsWith("\$GNGGA")) {
            lastGngga = sentence.trim()
        }
        // GNGST(GPS Error Statistics) 문장 파싱
        if (sentence.startsWith("\$GNGST") || sentence.startsWith("\$GPGST")) {
            // The checksum after '*' is dropped first so that the last field parses as a number.
            // Fields 6 and 7 are stored as 0 when unparseable, which sends the accuracy
            // calculation to its HDOP fallback.
            val parts = sentence.split("*")[0].split(",")
            if (parts.size >= 8) {
                gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0f
                gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0f
            }
        }
    }
}
private fun reconnect(context: Context, sharedPrefs: android.content.SharedPreferences, ntripClient: NtripClient, ntripCallbacks: ConnectionCallbacks, onShowDialog: (Boolean) -> Unit) {
    val savedAddress = sharedPrefs.getString("last_bt_device_address", null)
    val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
    val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
    val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
    val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
    val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

    // The user name and password may be blank. The saved device, server and mountpoint may not.
    if (savedAddress != null && ntripServer.isNotBlank() && ntripMountpoint.isNotBlank()) {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        val device = bluetoothAdapter?.bondedDevices?.find { it.address == savedAddress }
        if (device != null) {
            // If the port is not numeric, no connection is attempted and no message is shown.
            val port = ntripPort.toIntOrNull()
            if (port != null) {
                Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${device.name}", Toast.LENGTH_SHORT).show()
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
