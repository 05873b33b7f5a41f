/*
 * Covers what the app keeps between launches and exchanges as files: tracks and POIs in prefs,
 * recovery from corrupt stored data, GPX and CSV export, GPX import and deletion. Data is seeded
 * as JSON in prefs before start; pick writes text to a temp file, taps an icon and any follow-up
 * buttons, then answers the picker with that file, and save reads back what the app wrote into it.
 */
package com.example.mapnavigation

import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class PersistenceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var s: ActivityScenario<MainActivity>

    private fun btn(t: String) = rule.onNode(hasText(t) and hasClickAction()).performClick()
    private fun loc(lat: Double, lon: Double, alt: Double = 0.0, t: Long = 0) =
        """{"latitude":$lat,"longitude":$lon,"altitude":$alt,"time":$t}"""
    private fun seed(track: String, pois: String) = prefs.edit().putString("tracks", "[$track]").putString("pois", "[$pois]").apply()
    private fun start() { s = launchApp(); rule.waitForText("T:") }
    /**
     * The buttons are clicked in order before the picker is answered, so they choose what the file
     * is used for.
     */
    private fun pick(text: String, icon: String, vararg b: String) = File.createTempFile("gpx", null).apply {
        writeText(text); rule.clickIcon(icon); b.forEach(::btn); s.pickFile(Uri.fromFile(this))
    }
    /**
     * Starts from an empty file and waits up to 5 s for the app to write into it; a save that
     * writes nothing times out.
     */
    private fun save(vararg b: String) = pick("", "저장", *b).run { rule.waitUntil(5000) { length() > 0 }; readText() }

    @Test
    fun poisAndTrackSurviveRestart() {
        start()
        FakeLocation.fix()
        rule.clickIcon("POI 추가")
        rule.onNode(hasSetTextAction()).performTextInput("Alpha")
        btn("추가")
        rule.clickIcon("기록 시작")
        FakeLocation.fix(37.567)
        rule.waitForText("T:1\nP:1")
        s.close()
        start()
        rule.waitForText("T:1\nP:1")
        rule.clickIcon("POI 선택")
        rule.waitForText("Alpha")
    }

    @Test
    fun corruptDataIsDropped() {
        // The track entry is broken JSON; the valid POI list is expected to be dropped as well.
        prefs.edit().putString("tracks", "{bad").putString("pois", "[]").apply()
        start()
        rule.waitUntil(5000) { ShadowToast.showedToast("데이터 복원 오류") }
        assertFalse(prefs.contains("tracks") || prefs.contains("pois"))
    }

    @Test
    fun saveTrackAndPoisAsGpxAndCsv() {
        seed(loc(37.5, 127.0, 10.5, 1000) + "," + loc(37.51, 127.01, 12.0, 2000),
            """{"name":"Seoul","location":${loc(37.5665, 126.978, 50.0)}},{"name":"A&B, \"C\"","location":${loc(37.6, 127.1)}}""")
        start()
        btn("Menu")
        val t = save("저장")
        assertEquals(2, t.split("<trkpt").size - 1)
        // Coordinates carry eight decimals, elevation three, and a time of 1000 ms since the epoch
        // becomes 1970-01-01T00:00:01Z.
        assertTrue(t, t.contains("<trkpt lat=\"37.50000000\" lon=\"127.00000000\"><ele>10.500</ele><time>1970-01-01T00:00:01Z</time>") &&
            t.contains("lat=\"37.51000000\" lon=\"127.01000000\"><ele>12.000</ele>"))
        pick(t, "GPX 불러오기")
        rule.waitForToast("GPX 불러오기 완료: 트랙 2, POI 0")
        // Loading the saved GPX and saving it again must yield the same text.
        assertEquals(t, save("저장"))
        val w = save("POI 저장", "GPX")
        // & and " in a name are escaped as XML entities.
        assertTrue(w, w.contains("<wpt lat=\"37.56650000\" lon=\"126.97800000\"><ele>50.000</ele><name>Seoul</name>") &&
            w.contains("<name>A&amp;B, &quot;C&quot;</name>"))
        val c = save("POI 저장", "CSV").lines()
        // Header, two rows and an empty last element, so the file ends with a line break.
        assertEquals(listOf("Name,X,Y,Altitude", ""), listOf(c[0], c[3]))
        val (x, y, a) = c[1].removePrefix("Seoul,").split(",").map { it.toDouble() }
        // The projected X and Y of 37.5665, 126.978, the same values the map screen shows for that
        // point.
        assertEquals(198056.0, x, 1.0); assertEquals(551885.0, y, 1.0); assertEquals(50.0, a, 0.0)
        // CSV quoting: the field is wrapped in quotes and its inner quotes are doubled.
        assertTrue(c[2], c[2].startsWith("\"A&B, \"\"C\"\"\",2"))
    }

    @Test
    fun loadGpxWithDefaultsAndRejectJunk() {
        start()
        btn("Menu")
        pick("""<gpx><trk><trkseg><trkpt lat="37.1" lon="127.1"><ele>5</ele><time>2024-01-01T00:00:00Z</time></trkpt>
<trkpt lat="37.2" lon="127.2"/><trkpt lat="37.3" lon="127.3"><ele>7.5</ele></trkpt></trkseg></trk>
<wpt lat="37.4" lon="127.4"><name>Hill</name></wpt><wpt lat="37.5" lon="127.5"></wpt></gpx>""", "GPX 불러오기")
        // Three track points and two waypoints; a trkpt with no ele counts as altitude 0.
        rule.waitForText("T:3\nP:2")
        // Junk is refused with a toast and leaves the loaded data as it was.
        pick("hello, not gpx", "GPX 불러오기")
        rule.waitForToast("GPX 불러오기 실패")
        rule.clickIcon("고도 프로필")
        // The missing elevation gives the 0.00 m minimum.
        rule.waitForText("최저: 0.00m, 최고: 7.50m")
        btn("닫기")
        rule.clickIcon("POI 선택")
        rule.waitForText("Hill")
        // The waypoint without a name is listed as POI 2.
        rule.waitForText("POI 2")
        assertTrue(rule.hasText("T:3\nP:2"))
    }

    @Test
    fun deleteClearsWhatItNames() {
        // Each pass reseeds one point and one POI and expects the remaining counts; the stored key
        // of each cleared kind must be gone from prefs.
        for ((choice, left) in listOf("트랙 삭제" to "T:0\nP:1", "POI 삭제" to "T:1\nP:0", "전체 삭제" to "T:0\nP:0")) {
            seed(loc(37.5, 127.0), """{"name":"A","location":${loc(37.5, 127.0)}}""")
            start()
            rule.waitForText("T:1\nP:1")
            btn("Menu")
            rule.clickIcon("삭제")
            btn(choice)
            btn("삭제")
            rule.waitForText(left)
            assertEquals(left.contains("T:1"), prefs.contains("tracks"))
            assertEquals(left.contains("P:1"), prefs.contains("pois"))
            s.close()
        }
    }
}
