/*
 * Robolectric tests of channel switching: opening the switcher by D-pad and by a swipe, moving and
 * choosing in its list, an empty list, and ChannelSwitcherKeyHandler's Left and Right rules
 * checked with a recording Player.
 */
package com.zalvatia.sling

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.Player
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitcherTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = PlayerDriver(rule)

    /**
     * Both callers open News One, so Movie Night's text can appear only in the switcher's list.
     */
    private fun switcherShown() = rule.onAllNodesWithText("Movie Night").fetchSemanticsNodes().isNotEmpty()

    @Test fun dpadOpensTheSwitcherAndPlaysTheFocusedChannelThreeSecondsLater() {
        app.open("News One", "NEWS1")
        app.press(listOf(Key.DirectionUp))
        assertEquals(true, switcherShown())
        // 3.1 seconds passes the delay after which the focused channel plays.
        rule.mainClock.advanceTimeBy(3_100)
        app.awaitPlaylist("MOVIE")
        app.press(listOf(Key.DirectionDown))
        rule.mainClock.advanceTimeBy(3_100)
        app.awaitPlaylist("NEWS1")
    }

    @Test fun aDragOpensTheSwitcherAndMovesTheFocus() {
        app.open("News One", "NEWS1")
        rule.onRoot().performTouchInput { swipeUp() }
        rule.waitForIdle()
        assertEquals(true, switcherShown())
        rule.mainClock.advanceTimeBy(3_100)
        app.awaitPlaylist("SPORT")
    }

    @Test fun inTheSwitcherListUpStaysAtTheTopAndDownThenEnterChooses() {
        app.open("Sport Live", "SPORT")
        // Up, Up, Down, Down, Enter from SPORT is expected to end on MOVIE, with the extra Up
        // absorbed at the top of the list.
        app.press(listOf(Key.DirectionUp, Key.DirectionUp, Key.DirectionDown, Key.DirectionDown, Key.Enter))
        app.awaitPlaylist("MOVIE")
    }

    @Test fun enterOrRightOnAnEmptyListChoosesNothing() {
        val chosen = mutableListOf<Channel>()
        // The activity's content is replaced by a bare switcher over no channels.
        launch(userToken).onActivity { it.setContent { ChannelSwitcher(emptyList(), { channel -> chosen += channel }) } }
        app.press(listOf(Key.Enter, Key.DirectionRight))
        assertEquals(emptyList<Channel>(), chosen)
    }

    @Test fun keyHandlerLeftAndRightRules() {
        val calls = mutableListOf<String>()
        // Records each called method's name and returns null, which is enough for the seek methods
        // since they return nothing.
        val fake = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player::class.java)) { _, method, _ -> calls += method.name; null } as Player
        val shown = mutableStateOf(false)
        val handler = ChannelSwitcherKeyHandler(List(3) { Channel("$it", "$it", "", "", "") }, fake, shown, mutableIntStateOf(0))
        fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = handler.onKeyEvent(KeyEvent(action, code))
        // Switcher hidden: Left seeks back and Right seeks forward, and both keys are consumed.
        assertEquals(true, key(KeyEvent.KEYCODE_DPAD_LEFT)); assertEquals(listOf("seekBack"), calls)
        assertEquals(true, key(KeyEvent.KEYCODE_DPAD_RIGHT)); assertEquals(listOf("seekBack", "seekForward"), calls)
        shown.value = true
        // Switcher shown: Right touches neither the player nor the switcher, and Left closes the
        // switcher; both keys are consumed.
        assertEquals(true, key(KeyEvent.KEYCODE_DPAD_RIGHT)); assertEquals(2, calls.size); assertEquals(true, shown.value)
        assertEquals(true, key(KeyEvent.KEYCODE_DPAD_LEFT)); assertEquals(2, calls.size); assertEquals(false, shown.value)
        // Key-up and Enter are not consumed and call nothing on the player.
        assertEquals(false, key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP))
        assertEquals(false, key(KeyEvent.KEYCODE_ENTER))
        assertEquals(2, calls.size)
    }
}
