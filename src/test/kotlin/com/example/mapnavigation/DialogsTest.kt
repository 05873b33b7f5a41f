/*
 * Checks the map screen's dialogs: adding a POI at the current fix, navigating to a POI and
 * stopping, the altitude profile of a stored track, the empty-data messages and the about box.
 * Each test seeds prefs with JSON before launch; start wraps its POI objects in an array, loads
 * the test map through mapApp and then delivers the default fix.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class DialogsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Requiring a click action keeps a title or label with the same text from matching.
     */
    private fun btn(t: String) = rule.onNode(hasText(t) and hasClickAction())
    private fun start(pois: String = "") = run {
        prefs.edit().putString("pois", "[$pois]").apply()
        rule.mapApp().also { FakeLocation.fix() }
    }

    @Test
    fun addPoiAtPositionShowsLabel() {
        val s = start("""{"name":"","location":{"latitude":37.5665,"longitude":126.99}}""")
        rule.clickIcon("POI 추가")
        // The projected coordinates of the default fix at 37.5665, 126.978.
        rule.waitForText("X: 198056.367, Y: 551885.031")
        btn("추가").assertIsNotEnabled()
        // performTextInput appends, so whitespace alone keeps 추가 disabled, and after the next
        // input the field holds "  Alpha".
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        btn("추가").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Alpha")
        btn("추가").performClick()
        // One seeded POI plus the new one gives P:2.
        rule.waitForText("T:0\nP:2")
        rule.waitUntil(5000) { s.layers().filterIsInstance<Marker>().size == 5 }
    }

    @Test
    fun navigateToPoiAndStop() {
        val s = start("""{"name":"Tower","location":{"latitude":37.5665,"longitude":126.99}}""")
        // The same distance the dialog shows, with two decimals and a dot; the POI lies due east
        // of the fix at the same latitude, hence the E.
        val d = "%.2f".format(Locale.US, FakeLocation.location(37.5665, 126.978).distanceTo(FakeLocation.location(37.5665, 126.99)))
        rule.clickIcon("POI 선택")
        rule.waitForText("Tower - ${d}m")
        rule.click("Tower - ${d}m")
        rule.waitForText("목적지: Tower - ${d}m, E")
        // The route is drawn as a visible two-point polyline.
        fun line() = s.layers().filterIsInstance<Polyline>().any { it.isVisible && it.latLongs.size == 2 }
        rule.waitUntil(5000) { line() }
        rule.clickIcon("POI 선택")
        btn("안내 중지").performClick()
        rule.waitUntil(5000) { !rule.hasText("목적지") && !line() }
    }

    @Test
    fun altitudeProfileOfTrack() {
        prefs.edit().putString("tracks", """[{"latitude":37.5,"longitude":127,"altitude":12.5},{"latitude":37.51,"longitude":127,"altitude":30.25},{"latitude":37.52,"longitude":127,"altitude":20}]""").apply()
        launchApp()
        rule.waitForText("T:3")
        rule.clickIcon("고도 프로필")
        rule.waitForText("최저: 12.50m, 최고: 30.25m")
    }

    @Test
    fun emptyDataDialogsSaySo() {
        launchApp()
        rule.clickIcon("고도 프로필")
        rule.waitForText("부족")
        btn("닫기").performClick()
        rule.clickIcon("POI 선택")
        rule.waitForText("저장된 POI가 없습니다.")
    }

    @Test
    fun aboutShowsNameAndVersion() {
        launchApp()
        rule.clickIcon("정보")
        rule.waitForText("MapNavigation")
        rule.waitForText("버전 1.0")
        btn("닫기").performClick()
        assertFalse(rule.hasText("버전"))
    }
}
