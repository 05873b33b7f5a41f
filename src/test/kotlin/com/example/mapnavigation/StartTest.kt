/*
 * Checks the app's start and exit: the permission request and the main screen after approval,
 * finishing when location is refused, and the confirm dialog on back. Permissions are answered
 * through the Robolectric shadow of the activity, and dialogs by their texts.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startAsksPermissionsThenShowsMainScreenAndSettings() {
        val scenario = launchApp(grant = false)
        val activity = scenario.activity()
        // The app must ask for exactly these permissions, in this order.
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        grantRequestedPermissions(activity)
        rule.waitForText("Bluetooth 장치를 연결해주세요.")
        assertTrue(rule.hasText("지도 파일을 선택해주세요."))
        rule.click("설정/NTRIP")
        rule.waitForText("환경 설정")
    }

    @Test
    fun deniedLocationFinishes() {
        val activity = launchApp(grant = false).activity()
        val request = shadowOf(activity).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        assertEquals("위치 권한이 필요합니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksBeforeExit() {
        val scenario = launchApp()
        rule.click("설정/NTRIP")
        rule.click("취소")
        // Back is sent through the dispatcher, as a system back press would be.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("앱 종료")
        rule.click("종료")
        assertTrue(scenario.activity().isFinishing)
    }
}
