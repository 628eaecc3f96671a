/*
 * Launches MainActivity with the token system property, waits until loading ends and prints the
 * screen's semantics tree.
 */
package com.zalvatia.sling

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, not a test: launches MainActivity with -Dtoken=... and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // Without -Dtoken the property is null, so the activity takes its fallback just as for a
        // launch with no token.
        launch(System.getProperty("token"))
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Loading channels…").fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
        println(rule.onRoot().printToString())
    }
}
