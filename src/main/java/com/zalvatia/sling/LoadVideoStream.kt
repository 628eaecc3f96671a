/*
 * Requests stream authorization for one channel and publishes the response through a shared state
 * holder. It takes the subscriber id from the Sling JWT, builds a Retrofit client, and sends the
 * request off the main thread. A null value means no result yet or a failure.
 */
package com.zalvatia.sling

import androidx.compose.runtime.MutableState
import com.auth0.android.jwt.JWT
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal suspend fun loadVideoStream(
    slingJwt: String,
    channelId: String,
    streamInfo: MutableState<StreamAuthResponse?>
) {
    try {
        // Cleared first, so observers never keep the previous channel's stream while this request
        // runs or after it fails.
        streamInfo.value = null
        // Extract subscriberId from Sling JWT (JWT.getClaim("prof"))
        val decodedJWT = JWT(slingJwt)
        val subscriberId = decodedJWT.getClaim("prof").asString()

        // Without a subscriber id no request is sent, and the state stays null.
        if (subscriberId == null) {
            println("VideoPlayer: Could not extract subscriberId from Sling JWT")
            return
        }

        // Create Sling stream auth API
        val okHttpClient = OkHttpClient.Builder().build()
        // With ignoreUnknownKeys, extra response fields are skipped instead of failing parsing;
        // encodeDefaults keeps default-valued request fields in the body.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        val slingRetrofit = Retrofit.Builder()
            .baseUrl("https://p-streamauth.movetv.com/")
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        val slingApi = slingRetrofit.create(SlingApi::class.java)

        // Create stream auth request
        val streamAuthRequest = StreamAuthRequest(
            subscriber_id = subscriberId,
            qvt = "https://cbd46b77.cdn.cms.movetv.com/playermetadata/sling/v1/api/channels/$channelId/current/schedule.qvt"
        )

        // Authenticate stream
        val authResponse = withContext(Dispatchers.IO) {
            // The same JWT serves as the bearer token; the request body points at a schedule path
            // built from channelId.
            slingApi.authenticateStream("Bearer $slingJwt", streamAuthRequest)
        }

        // Set only on success; any other exception leaves the state null and is only logged.
        streamInfo.value = authResponse
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not mistaken for a failed request.
        throw e
    } catch (e: Exception) {
        println("VideoPlayer: Failed to authenticate stream: ${e.message}")
        e.printStackTrace()
    }
}
