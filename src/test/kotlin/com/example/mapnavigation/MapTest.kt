/*
 * Exercises map loading and the map overlay: picking a map or theme file through the menu, the
 * error for a file that is not a map, the accuracy circles, the coordinate and offset settings,
 * and the offset and compass-direction helpers. Files come from test resources copied to temp
 * files and handed back through the picker; the assertions read the mapsforge layers of the
 * activity's MapView.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.reader.MapFile
import java.nio.channels.FileChannel

@RunWith(AndroidJUnit4::class)
class MapTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Opens the menu, taps the icon that starts the picker and answers it with a copy of file.
     */
    private fun Scn.pick(icon: String, file: String) {
        rule.click("Menu")
        rule.clickIcon(icon)
        pickFile(fileUri(file))
    }

    @Test
    fun mapFileIsDrawnCentredAndKept() {
        val s = launchApp()
        s.pick("지도 파일", "seoul-small.map")
        rule.until { s.tile() != null }
        val c = s.mapView()!!.model.mapViewPosition.center
        assertEquals(37.5665, c.latitude, 0.01)
        assertEquals(126.978, c.longitude, 0.01)
        val store = s.tile()!!.mapDataStore
        s.close()
        // The private inputChannel of MapFile is read by reflection; it must be closed once the
        // activity is gone.
        assertFalse((MapFile::class.java.getDeclaredField("inputChannel").apply { isAccessible = true }.get(store) as FileChannel).isOpen)
        val again = launchApp()
        // The map choice survives a relaunch without picking again.
        rule.until { again.tile() != null }
    }

    @Test
    fun themeRebuildsTileLayer() {
        val s = rule.mapApp()
        val old = s.tile()
        s.pick("테마 파일", "theme-small.xml")
        // A new TileRendererLayer instance, not the old one, shows the theme was applied.
        rule.until { s.tile().let { it != null && it !== old } }
        // toInt turns the Long literal into the ARGB Int the theme reports.
        assertEquals(0xFFF4F1EA.toInt(), s.tile()!!.renderThemeFuture.get().mapBackground)
    }

    @Test
    fun notAMapGivesToast() {
        val s = launchApp()
        s.pick("지도 파일", "theme-small.xml")
        rule.waitForToast("지도 파일을 열 수 없습니다")
        assertNull(s.tile())
    }

    @Test
    fun circlesToggleOnceThereIsAFix() {
        val s = rule.mapApp()
        val circles = s.layers().filterIsInstance<Circle>()
        assertEquals(2, circles.size)
        // Before any fix the toggle leaves the circles hidden; the first fix shows them and the
        // next toggle hides them again.
        fun shown(v: Boolean) = rule.until { circles.all { it.isVisible == v } }
        rule.clickIcon("Toggle Circles")
        shown(false)
        FakeLocation.fix()
        shown(true)
        rule.clickIcon("Toggle Circles")
        shown(false)
    }

    @Test
    fun settingsChangeCoordinatesAndOffsetOnlyOnConfirm() {
        val s = rule.mapApp()
        rule.click("Menu")
        FakeLocation.fix()
        rule.waitForText("X: 198056.")
        assertTrue(rule.hasText("Y: 551885.") && rule.hasText("오차: 3.000m, 고도: 50.00m"))
        val fix = LatLong(37.5665, 126.978)
        // Cancel runs first and must leave the projected text and the cursor as they were; confirm
        // then applies all three edits.
        for (button in listOf("취소", "확인")) {
            rule.clickIcon("설정")
            rule.click("좌표계 선택")
            rule.click("4326 (경위도)")
            rule.type("X 오프셋 (m)", "10")
            rule.type("Y 오프셋 (m)", "20")
            // 900 is over the 600 s upper bound and is stored as 600.
            rule.type("기록 간격 (1~600초)", "900")
            rule.click(button)
            rule.waitForIdle()
            if (button == "취소") {
                assertTrue(rule.hasText("X: 198056."))
                assertEquals(fix, s.cursor().latLong)
            }
        }
        // The shown coordinates are the fix itself in degrees, while only the cursor moves by the
        // offset.
        rule.waitForText("Lat: 37.5665000, Lon: 126.9780000")
        rule.until { s.cursor().latLong == offset(fix, 10f, 20f) }
        assertEquals(600f, prefs.getFloat("recording_interval", 0f))
    }

    @Test
    fun offsetAndCardinalRules() {
        val a = LatLong(37.5665, 126.978)
        // 30 m east and 40 m south form a 3-4-5 triangle: 50 m away at bearing atan2(30, −40) ≈
        // 143.13°.
        val b = offset(a, 30f, -40f)
        val r = FloatArray(2)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, r)
        assertEquals(50f, r[0], 0.2f)
        assertEquals(143.13f, r[1], 0.3f)
        // The N/NE boundary lies between 22.4 and 22.6, and 359 wraps round to N.
        mapOf(0f to "N", 45f to "NE", 90f to "E", 180f to "S", 270f to "W", 359f to "N", 22.4f to "N", 22.6f to "NE")
            .forEach { (d, n) -> assertEquals(n, degreesToCardinalDirection(d)) }
    }
}
