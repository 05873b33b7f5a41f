/*
 * Covers the location and sensor paths of the main screen: how fixes move the cursor and which are
 * ignored, recentring on the last accepted fix, the compass listener and its removal on close, and
 * track recording by interval. Fixes come from FakeLocation, which calls the location callback the
 * app registered.
 */
package com.example.mapnavigation

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class LocationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun fixShowsAndMovesCursorBadFixesIgnoredRecentre() {
        val s = rule.mapApp()
        // Accuracy 5 m and altitude 40 m appear on screen and the cursor marker moves to the fix.
        FakeLocation.fix(37.567, 126.979, 5f, 40.0)
        rule.waitForText("오차: 5.000m, 고도: 40.00m")
        val at = LatLong(37.567, 126.979)
        rule.until { s.cursor().latLong == at }
        // A fix with 30.1 m accuracy and one at 0,0 are both ignored: the text and the cursor keep
        // the first fix.
        FakeLocation.fix(37.56, 126.97, 30.1f)
        FakeLocation.fix(0.0, 0.0)
        rule.waitForIdle()
        assertTrue(rule.hasText("오차: 5.000m"))
        assertEquals(at, s.cursor().latLong)
        val position = s.mapView()!!.model.mapViewPosition
        // Moving the map away first makes the return to the fix observable.
        position.center = LatLong(37.56, 126.97)
        rule.clickIcon("현재 위치")
        rule.until { position.center == at }
    }

    @Test
    fun compassListenerTurnsBearingAndClosingUnregisters() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is added before launch so the app finds it and registers exactly one
        // listener, which single() enforces.
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        sm.addSensor(sensor)
        val s = launchApp()
        rule.waitForIdle()
        val listener = sm.listeners.single()
        assertTrue(listener is MainScreenSensorEventListener && sm.hasListener(listener, sensor))
        val callback = FakeLocation.callback
        s.close()
        assertFalse(sm.hasListener(listener))
        // Closing the activity also removes the very location callback it registered.
        assertSame(callback, FakeLocation.removed)
        val bearing = mutableStateOf(0f)
        // The rotation vector (0, 0, −1/√2, 1/√2) is a quarter turn about the vertical axis; the
        // listener must turn it into a bearing of 90 within 0.5.
        MainScreenSensorEventListener(bearing).onSensorChanged(
            SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build()
        )
        assertEquals(90f, bearing.value, 0.5f)
    }

    @Test
    fun recordingByIntervalAndStopJoinsTrack() {
        launchApp()
        rule.click("설정/NTRIP")
        // 0 lies below the 1~600 range and is stored as 1 s.
        rule.type("기록 간격 (1~600초)", "0")
        rule.click("확인")
        assertEquals(1f, prefs.getFloat("recording_interval", 0f))
        rule.clickIcon("기록 시작")
        FakeLocation.fix()
        FakeLocation.fix(37.567)
        rule.waitForText("T:1")
        // Waiting past the 1 s interval lets the next fix add a point.
        Thread.sleep(1000)
        FakeLocation.fix(37.568)
        rule.waitForText("T:2")
        rule.clickIcon("기록 중지")
        rule.click("중지")
        // Stopping keeps the points, and the next recording adds to the same count, giving T:3.
        rule.waitForText("T:2")
        rule.clickIcon("기록 시작")
        FakeLocation.fix(37.569)
        rule.waitForText("T:3")
    }
}
