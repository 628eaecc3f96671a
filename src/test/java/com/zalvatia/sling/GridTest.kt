package com.zalvatia.sling

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A JWT whose payload is [claims]; the stand-ins, like the app, read its claims without checking a signature. */
fun jwt(claims: String): String =
    listOf("""{"alg":"none"}""", claims).joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"

val userToken = jwt("""{"prof":"user-1"}""")

fun launch(token: String?): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_TOKEN, token))

@RunWith(RobolectricTestRunner::class)
class GridTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun showsTheStandInsChannelsAndTogglesAFavourite() {
        launch(userToken)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("News One").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Movie Night").assertExists()
        assertEquals(3, rule.onAllNodesWithText("☆ Add to favourites").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("☆ Add to favourites")[1].performClick()
        rule.onNodeWithText("★ Favourite").assertExists()
        rule.onNodeWithText("★ Favourite").performClick()
        assertEquals(3, rule.onAllNodesWithText("☆ Add to favourites").fetchSemanticsNodes().size)
    }
}
