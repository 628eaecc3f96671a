/*
 * Serves DRM requests for an ExoPlayer session. Provisioning is handed to the stock HTTP callback.
 * License requests are sent as JSON to the Widevine proxy, with the JWT and channel id as headers.
 * Both paths share one OkHttpClient, and each request blocks until the server answers.
 */
package com.zalvatia.sling

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

@UnstableApi
class SlingDrmCallback(
    private val tempJwt: String,
    private val channelId: String
) : MediaDrmCallback {

    private val httpClient = OkHttpClient()
    private val dataSourceFactory = OkHttpDataSource.Factory(httpClient)
    /**
     * No default license URL is passed, since only provisioning goes through this callback and
     * each provision request carries its own URL.
     */
    private val provisioningCallback = HttpMediaDrmCallback(null, dataSourceFactory)

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        return provisioningCallback.executeProvisionRequest(uuid, request)
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Masks each signed byte to the range 0 to 255, so the byte -1 is sent as 255 in the JSON
        // number array.
        val byteArray = JSONArray(request.data.map { it.toInt() and 0xFF })
        val json = JSONObject().apply {
            put("message", byteArray)
        }
        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        val licenseRequest = Request.Builder()
            .url("https://p-drmwv.movetv.com/widevine/proxy")
            .post(requestBody)
            .addHeader("Authorization", "Bearer $tempJwt")
            .addHeader("Env", "production")
            .addHeader("Channel-Id", channelId)
            .build()

        // use closes the response even when the status check throws.
        httpClient.newCall(licenseRequest).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("License request failed with code: ${response.code}")
            }
            // The raw response body is returned as the license bytes.
            return response.body!!.bytes()
        }
    }
}
