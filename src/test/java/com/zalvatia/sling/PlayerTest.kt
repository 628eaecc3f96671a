/*
 * Robolectric tests of the player screen and of the stream and licence calls behind it.
 * PlayerDriver opens the app with userToken, clicks a card and waits until the ExoPlayer stored in
 * MainActivity.player has that channel's multivariant playlist. The tests then press keys, click
 * the subtitle switch, advance the Compose clock or send back presses, and read the player's track
 * settings. Two tests call loadVideoStream and the licence callback directly.
 */
package com.zalvatia.sling

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.test.core.app.ActivityScenario
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drives the app from the grid into the player screen. */
class PlayerDriver(private val rule: ComposeTestRule) {
    /**
     * Set by open, and needed before player() is called.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    fun player(): ExoPlayer? {
        var player: ExoPlayer? = null
        // onActivity runs the block on the main thread and returns after it, so the copied field
        // is ready to return.
        scenario.onActivity { player = it.player }
        return player
    }

    /** Opens the app, clicks the card titled [title] and waits until the player has that channel's playlist. */
    fun open(title: String, code: String) {
        scenario = launch(userToken)
        rule.waitUntil(20_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(title).performClick()
        awaitPlaylist(code)
    }

    @OptIn(ExperimentalTestApi::class)
    fun press(keys: List<Key>) = keys.forEach { key ->
        rule.onRoot().performKeyInput { pressKey(key) }
        // Waiting after each key lets the effects it started run before the next key.
        rule.waitForIdle()
    }

    /**
     * Matches when the loaded playlist's base URI is the master playlist address built from the
     * code.
     */
    fun awaitPlaylist(code: String) = rule.waitUntil(20_000) {
        (player()?.currentManifest as? HlsManifest)?.multivariantPlaylist?.baseUri ==
            "https://p-streamauth.movetv.com/playlist/$code/master.m3u8"
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = PlayerDriver(rule)

    @Test fun aClickedCardPlaysTheStandInsPlaylistForItsChannel() = app.open("Sport Live", "SPORT")

    @Test fun aTokenWithoutProfPlaysNothing() {
        // Starts non-null, so the test proves that loadVideoStream clears an old answer.
        val streamInfo = mutableStateOf<StreamAuthResponse?>(StreamAuthResponse("old", "old"))
        runBlocking { loadVideoStream(jwt("""{"sub":"user-1"}"""), "NEWS1", streamInfo) }
        assertNull(streamInfo.value)
    }

    @Test fun licenceRequestsGetTheProxysAnswerAndRefusalsThrow() {
        val streamInfo = mutableStateOf<StreamAuthResponse?>(null)
        runBlocking { loadVideoStream(userToken, "NEWS1", streamInfo) }
        // The expected licence is the SHA-256 digest of the request bytes; using the jwt issued
        // for NEWS1 to ask on behalf of SPORT throws.
        val request = ExoMediaDrm.KeyRequest(byteArrayOf(1, -1, 127), "")
        assertArrayEquals(
            MessageDigest.getInstance("SHA-256").digest(byteArrayOf(1, -1, 127)),
            SlingDrmCallback(streamInfo.value!!.jwt, "NEWS1").executeKeyRequest(C.WIDEVINE_UUID, request)
        )
        assertThrows(IOException::class.java) {
            SlingDrmCallback(streamInfo.value!!.jwt, "SPORT").executeKeyRequest(C.WIDEVINE_UUID, request)
        }
    }

    @Test fun controlsHideAfterThreeSecondsAndTheSwitchTurnsSubtitlesOn() {
        app.open("News One", "NEWS1")
        // Subtitles start off: text tracks stay disabled until the switch is clicked.
        assertTrue(C.TRACK_TYPE_TEXT in app.player()!!.trackSelectionParameters.disabledTrackTypes)
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertFalse(C.TRACK_TYPE_TEXT in app.player()!!.trackSelectionParameters.disabledTrackTypes)
        // 3.1 seconds passes the controls' three-second hide delay, so the switch disappears.
        rule.mainClock.advanceTimeBy(3_100)
        rule.onNode(isToggleable()).assertDoesNotExist()
    }

    @Test fun backClosesAnOpenSwitcherElseReturnsToTheGrid() {
        app.open("News One", "NEWS1")
        // Down opens the switcher; the first back closes it and keeps the player with its switch,
        // and the second returns to the grid with no favourites.
        app.press(listOf(Key.DirectionDown))
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Movie Night").assertDoesNotExist()
        rule.onNode(isToggleable()).assertExists()
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Movie Night").assertExists()
        assertEquals(3, rule.onAllNodesWithText("☆ Add to favourites").fetchSemanticsNodes().size)
    }
}
