/*
 * Tests the NTRIP and Bluetooth receiver flow through the settings dialog: fetching mountpoints
 * from a local NtripCasterStub, presets, device choice and discovery, connecting, relaying NMEA to
 * the caster and RTCM back, accuracy checks, fix sounds, login errors and reconnection at start.
 * JUnit builds a new instance per test, so each test gets a fresh caster, bonded device RTK-1 and
 * player list. send writes lines into the Bluetooth socket's input, and what the app writes to the
 * socket is read from its output sink.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.MediaPlayer
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.NtripCasterStub
import java.net.ServerSocket
import java.util.UUID

@RunWith(AndroidJUnit4::class)
class NtripTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val prompt = "Bluetooth 장치를 연결해주세요."
    private val fetch = "마운트포인트 목록 가져오기"
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val dev = device("00:11:22:33:44:55", "RTK-1").also { shadowOf(adapter).setBondedDevices(setOf(it)) }
    /**
     * The caster lists MP1 and MP2 and accepts user u with password p.
     */
    private val stub = NtripCasterStub(listOf("MP1", "MP2"), "u", "p").start()
    /**
     * Records every MediaPlayer the app creates so player can find one by its sound.
     */
    private val players = mutableListOf<MediaPlayer>().also { l -> ShadowMediaPlayer.setCreateListener { p, _ -> l += p } }
    /**
     * A getter, evaluated on each access, giving the shadow of the RFCOMM socket for this UUID on
     * dev.
     */
    private val sock get() = shadowOf(dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))

    @After
    fun end() {
        // Closing the input ends the receiver stream, which the app reports as a lost device.
        sock.inputStreamFeeder.close()
        stub.close()
    }

    private fun device(address: String, name: String) =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /**
     * Throws NoSuchElementException until the app has created a player for that raw resource.
     */
    private fun player(id: Int) =
        players.first { shadowOf(it).dataSource == DataSource.toDataSource("android.resource://${app.packageName}/$id") }

    private fun open() = launchApp().also { rule.click("설정/NTRIP") }

    private fun item(text: String): SemanticsNodeInteraction {
        // The dialog's scroll container is the last scrollable node; scrolling first brings
        // off-screen rows into the tree before they are matched.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    private fun value(label: String) = item(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Arguments are label, value pairs; an odd count fails when the last chunk is destructured.
     */
    private fun put(vararg labelValue: String) =
        labelValue.toList().chunked(2).forEach { (l, v) -> item(l).performTextReplacement(v) }

    private fun fill(password: String = "p") {
        put("NTRIP 서버", "127.0.0.1", "포트", "${stub.port}", "사용자 이름", "u", "비밀번호", password)
        item(fetch).performClick()
        rule.waitForText("MP1")
        rule.click("MP2")
    }

    /**
     * A fix is delivered first so the app has a position; then the fields are filled, RTK-1 chosen
     * and the connection started.
     */
    private fun connect(password: String = "p") = open().also {
        FakeLocation.fix()
        fill(password)
        item("장치 선택").performClick()
        rule.click("RTK-1")
        item("NTRIP 연결").performClick()
    }

    private fun connected() {
        rule.waitForText("NTRIP 연결됨")
        // The caster must count exactly one logged-in client before the dialog is closed.
        rule.waitUntil(5000) { stub.loggedInClients() == 1 }
        rule.click("취소")
    }

    private fun send(vararg lines: String) = sock.inputStreamFeeder.run {
        lines.forEach { write("$it\r\n".toByteArray()) }
        flush()
    }

    /**
     * Fix quality 4; lat 3734.0000 is read as 37° 34′ ≈ 37.5667 N. No checksum is appended.
     */
    private fun gga(lat: String = "3734.0000", hdop: String = "0.8", sats: Int = 12) =
        "\$GNGGA,123519.00,$lat,N,12658.6800,E,4,$sats,$hdop,45.0,M,20.0,M,,"

    @Test
    fun mountPointsFromCasterFillField() {
        open()
        fill()
        assertEquals("MP2", value("마운트포인트"))
        put("포트", "x")
        item(fetch).performClick()
        assertEquals("유효한 포트 번호를 입력하세요.", ShadowToast.getTextOfLatestToast())
        // A port from a socket that is already closed, so the fetch fails.
        put("포트", "${ServerSocket(0).use { it.localPort }}")
        item(fetch).performClick()
        rule.waitForToast("마운트포인트 가져오기 실패")
    }

    @Test
    fun presetFillsFields() {
        open()
        item("NTRIP 서버 선택").performClick()
        item("MYGPS").performClick()
        assertEquals(
            listOf("kr.icecors.com", "8686", "user1", "Mountpoint"),
            listOf("NTRIP 서버", "포트", "사용자 이름", "마운트포인트").map(::value)
        )
    }

    @Test
    fun bluetoothDevicesDiscoveryAndSystemScreens() {
        val last = device("66:77:88:99:AA:BB", "RTK-2")
        shadowOf(adapter).setBondedDevices(setOf(dev, last))
        shadowOf(adapter).setEnabled(true)
        prefs.edit().putString("last_bt_device_address", last.address).apply()
        val activity = open().activity()
        // The saved last address selects RTK-2 over the other bonded device.
        assertEquals("RTK-2", value("수신기 장치"))
        item("블루투스 설정 열기").performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        item("새 장치 검색").performClick()
        assertEquals("검색 시작...", ShadowToast.getTextOfLatestToast())
        assertTrue(adapter.isDiscovering)
        val found = device("AA:BB:CC:DD:EE:FF", "RTK-3")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        // Found devices are listed as name, newline, address; item fails if the row never appears.
        item("RTK-3\nAA:BB:CC:DD:EE:FF")
        item("배터리 최적화 해제 필요").performClick()
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, action)
            assertEquals("package:${app.packageName}", dataString)
        }
    }

    @Test
    fun searchWithoutBluetoothAdapterKeepsDialog() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        open()
        item("새 장치 검색").performClick()
        assertTrue(rule.hasText("환경 설정"))
    }

    @Test
    fun connectRelaysReceiverAndCasterUntilStreamEnds() {
        connect()
        connected()
        assertFalse(rule.hasText(prompt))
        assertEquals(dev.address, prefs.getString("last_bt_device_address", null))
        rule.clickIcon("기록 시작")
        send("\$GNGST,123519.00,0.5,0.03,0.02,45.0,0.03,0.04,0.06", gga())
        rule.waitForText("RTK: RTK고정(FIX) (12 위성)")
        // With the GST line present the error reads 0.050 m, matching √(0.03² + 0.04²) of its
        // latitude and longitude errors rather than the GGA HDOP of 0.8.
        for (t in listOf("X: 198056.371, Y: 551903.529", "오차: 0.050m", "T:1")) assertTrue(t, rule.hasText(t))
        assertTrue(player(R.raw.rtkfix).isPlaying)
        rule.waitUntil(5000) { gga() in stub.receivedLines }
        val rtcm = byteArrayOf(-45, 0, 19, 62, -48, 0)
        stub.sendRtcm(rtcm)
        val sink = sock.outputStreamSink
        rule.waitUntil(5000) { sink.available() >= rtcm.size }
        assertArrayEquals(rtcm, sink.readNBytes(sink.available()))
        // Tapping the accuracy text opens the data dialog with the received byte count and the GGA
        // sent.
        rule.onNodeWithText("오차", true).performClick()
        rule.waitForText("${rtcm.size} bytes 수신")
        assertTrue(rule.hasText("NTRIP 데이터") && rule.hasText(gga()))
        rule.click("닫기")
        sock.inputStreamFeeder.close()
        rule.waitForText(prompt)
        assertTrue(player(R.raw.disconnected).isPlaying)
    }

    @Test
    fun accuracyOver30mRefusedAndFixSoundOnce() {
        connect()
        connected()
        // All-zero GST errors with HDOP 40 give 40 m, and the fix is refused.
        send("\$GNGST,123519.00,0.5,0,0,0,0,0,0", gga("3735.0000", "40"))
        rule.waitForText("오차범위 초과: 40.00m")
        send(gga(hdop = ""))
        // An empty HDOP shows as 999.00 m and is refused too; the error stays at the 3.000 m of
        // the earlier FakeLocation fix.
        rule.waitForText("오차범위 초과: 999.00m")
        assertTrue(rule.hasText("오차: 3.000m"))
        send(gga())
        rule.waitForText("오차: 0.800m")
        val fix = player(R.raw.rtkfix)
        assertTrue(fix.isPlaying)
        fix.pause()
        // Still quality 4 with one satellite fewer: the fix sound must not play again.
        send(gga(sats = 11))
        rule.waitForText("(11 위성)")
        assertFalse(fix.isPlaying)
    }

    @Test
    fun wrongPasswordShowsErrorAndPrompt() {
        connect("bad")
        // connected is not called here, so the dialog is closed by hand before the error is read.
        rule.click("취소")
        rule.waitForText("NTRIP 오류: NTRIP 로그인 거부: HTTP/1.0 401")
        assertTrue(rule.hasText(prompt))
    }

    @Test
    fun reconnectsAtStartOnlyWithSavedSettings() {
        launchApp().also { rule.waitForToast("NTRIP 설정이 완료되지 않았습니다."); assertTrue(rule.hasText(prompt)) }.close()
        prefs.edit().putString("last_bt_device_address", dev.address).putString("ntrip_server", "127.0.0.1")
            .putString("ntrip_port", "${stub.port}").putString("ntrip_mountpoint", "MP1")
            .putString("ntrip_user", "u").putString("ntrip_password", "p").apply()
        launchApp()
        // With the device and all NTRIP settings saved, launching alone logs in to the caster.
        rule.waitUntil(5000) { stub.loggedInClients() == 1 && !rule.hasText(prompt) }
    }

    @Test
    fun ggaParsingAndFixName() {
        // South and west give negative values: 3734.5000 is 37 + 34.5/60 = 37.575, and 12658.6800
        // is 126 + 58.68/60 = 126.978.
        NmeaData.fromGga("\$GPGGA,1,3734.5000,S,12658.6800,W,5,9,1.2,45.5,M,,,,*5B")!!.run {
            assertEquals(-37.575, latitude!!, 1e-9)
            assertEquals(-126.978, longitude!!, 1e-9)
            assertEquals(listOf(45.5, 1.2, 5, 9), listOf(altitude, hdop, fixQuality, satellites))
        }
        // Empty fields parse to null with fix quality 0; a GST sentence is not GGA and gives null.
        assertEquals(NmeaData(null, null, null, null, 0, null), NmeaData.fromGga("\$GNGGA,1,,,,,0,,,,M,,M,,"))
        assertNull(NmeaData.fromGga("\$GNGST,123519.00,0.5,0.03,0.02,45.0,0.03,0.04,0.06"))
        assertEquals("RTK고정(FIX)", NtripClient.getFixQualityDescription(4))
    }
}
