/*
 * Prints what the screen holds at each step of a first start: the permission request is answered,
 * the main screen is dumped, then the 설정/NTRIP dialog. The caster's address, port and mountpoint
 * go into prefs before launch, and use closes the caster even if a step throws. printScreen passes
 * each root to print, which walks the semantics tree depth first.
 */
package com.example.mapnavigation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import stubs.NtripCasterStub

/**
 * The README's start: launches the app as Android would, answers its permission request as a
 * user who allows it, with the NTRIP caster stand-in listening on localhost, and prints what the
 * screen shows. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        NtripCasterStub(listOf("STUB"), "user", "pass").start().use { caster ->
            prefs.edit().putString("ntrip_server", "127.0.0.1").putString("ntrip_port", "${caster.port}")
                .putString("ntrip_mountpoint", "STUB").apply()
            // With grant = false the app has to ask, and grantRequestedPermissions then answers
            // yes to that request.
            val scenario = launchApp(grant = false)
            grantRequestedPermissions(scenario.activity())
            rule.waitForText("Bluetooth")
            println("== NTRIP caster stand-in on 127.0.0.1:${caster.port}")
            // Only the latest toast is printed, and only if one was shown.
            ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
            printScreen("main screen")
            rule.click("설정/NTRIP")
            rule.waitForText("환경 설정")
            printScreen("설정/NTRIP")
        }
    }

    private fun printScreen(title: String) {
        println("== $title")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it) }
    }

    private fun print(node: SemanticsNode) {
        val config = node.config
        // Text wins over content description; an editable value is appended in brackets.
        val text = listOfNotNull(
            (config.getOrNull(SemanticsProperties.Text) ?: config.getOrNull(SemanticsProperties.ContentDescription))?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        ).joinToString(" ")
        // Editable text is checked first, so a clickable field still prints as [field].
        val kind = when {
            config.contains(SemanticsProperties.EditableText) -> "[field] "
            config.contains(SemanticsActions.OnClick) -> if (config.contains(SemanticsProperties.Disabled)) "[button, disabled] " else "[button] "
            else -> ""
        }
        if (text.isNotEmpty()) println(kind + text)
        // Children are visited even when this node printed nothing.
        node.children.forEach { print(it) }
    }
}
