/*
 * Robolectric tests of the channel grid and of turning guide JSON into channels. The grid tests
 * launch MainActivity and wait on its rendered text. fetch instead builds an activity without
 * running onCreate and gives it a client whose interceptor answers every request, so fetchChannels
 * parses a chosen status and body. jwt and userToken are shared with the player and switcher
 * tests.
 */
package com.zalvatia.sling

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvatia.sling.dto.GridGuideResponse
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A JWT whose payload is [claims]; the stand-ins, like the app, read its claims without checking a signature. */
fun jwt(claims: String): String =
    listOf("""{"alg":"none"}""", claims).joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"

/**
 * Carries a prof claim; PlayerTest shows that a token without one yields no stream.
 */
val userToken = jwt("""{"prof":"user-1"}""")

/**
 * A null token still puts the extra, so the activity's token getter takes its fallback.
 */
fun launch(token: String?): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(MainActivity.EXTRA_TOKEN, token))

@RunWith(RobolectricTestRunner::class)
class GridTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun showsTheStandInsChannelsAndTogglesAFavourite() {
        launch(userToken)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("News One").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Movie Night").assertExists()
        // Clicks the second card's button: three unmarked buttons become two plus one ★, and
        // clicking ★ brings back three.
        rule.onAllNodesWithText("☆ Add to favourites")[1].performClick()
        rule.onNodeWithText("★ Favourite").assertExists()
        assertEquals(2, rule.onAllNodesWithText("☆ Add to favourites").fetchSemanticsNodes().size)
        rule.onNodeWithText("★ Favourite").performClick()
        assertEquals(3, rule.onAllNodesWithText("☆ Add to favourites").fetchSemanticsNodes().size)
    }

    @Test fun withoutATokenTheRefusedGuideEndsLoadingWithNoCards() {
        launch(null)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Loading channels…").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("☆ Add to favourites").assertDoesNotExist()
    }

    /** Runs fetchChannels against a guide server that answers [code] with [body]. */
    private fun fetch(code: Int, body: String): List<Channel> {
        // get() without create() leaves onCreate unrun, so no ChannelLoader starts; only the field
        // initialisers have run.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build()
        // client is a read-only property, so its backing field is set by reflection.
        MainActivity::class.java.getDeclaredField("client").apply { isAccessible = true }.set(activity, client)
        return runBlocking { fetchChannels(activity, userToken) }
    }

    // Expected: A keeps its logo-typed image, its colour and its detail URL; A again repeats code
    // A and is dropped; B has no title, so it becomes No Title, with its single image as logo and
    // the #FF000000 and empty defaults; C has no href, so its code is empty; D repeats that empty
    // code and is dropped; the second ribbon is not read. A blank body gives no channels, and a
    // 401 throws IOException.
    @Test fun fetchChannelsRules() {
        val guide = """{"special_ribbons":[{"tiles":[
            {"title":"A","href":"/c/A","image":{"url":"a-image"},"images":[{"url":"a-poster","image_type":"poster"},{"url":"a-logo","image_type":"logo"}],
             "focus_row_background_color":"#FF112233","actions":{"DETAIL_VIEW":{"url":"a-detail"}},"other":1},
            {"title":"A again","href":"/c/A"},
            {"href":"/c/B","image":{"url":"b-image"}},
            {"title":"C"}, {"title":"D"}]},
            {"tiles":[{"title":"Second ribbon","href":"/c/E"}]}]}"""
        assertEquals(
            listOf(
                Channel("A", "A", "a-logo", "#FF112233", "a-detail"),
                Channel("No Title", "B", "b-image", "#FF000000", ""),
                Channel("C", "", "", "#FF000000", "")
            ),
            fetch(200, guide)
        )
        assertEquals(emptyList<Channel>(), fetch(200, " "))
        assertThrows(IOException::class.java) { fetch(401, guide) }
    }

    @Test fun dtoTileGivesCodeAndLogo() {
        val tiles = Json.decodeFromString(GridGuideResponse.serializer(), """{"special_ribbons":[{"tiles":[
            {"title":"A","href":"x/y/abc","image":{"url":"single"},"images":[{"url":"logo","image_type":"logo"}]},
            {"title":"B","href":"x/","images":[{"url":"poster"},{"url":"logo","image_type":"logo"}]},
            {"title":"C","href":"c"}]}]}""").specialRibbons.single().tiles
        // The code is the text after the last slash: x/y/abc gives abc, x/ gives empty, and c with
        // no slash gives c.
        assertEquals(listOf("abc", "", "c"), tiles.map { it.channelCode })
        // The logo is the single image's URL, else the images entry typed logo, else null.
        assertEquals(listOf("single", "logo", null), tiles.map { it.logoUrl })
    }
}
