/*
 * Downloads the channel guide with a bearer token and turns the tiles of its first special ribbon
 * into Channel objects. The request goes through the activity's shared HTTP client, and the body
 * is decoded with the activity's JSON instance. A failed status throws IOException. An empty body
 * or a missing ribbon gives an empty list.
 */
package com.zalvatia.sling

import java.io.IOException
import okhttp3.Request

internal suspend fun fetchChannels(activity: MainActivity, token: String): List<Channel> {
    val request = Request.Builder()
        .url("https://p-cmwnext.movetv.com/pres/grid_guide_a_z")
        .addHeader("Authorization", "Bearer $token")
        .addHeader("Accept", "application/json")
        .addHeader("Content-Type", "application/json")
        .addHeader("client-config", "rn-client-config")
        .addHeader("client-version", "4.32.20")
        .addHeader("dma", "501")
        .addHeader("device-model", "Chrome")
        .addHeader("features", "use_ui_4=true,inplace_reno_invalidation=true,gzip_response=true,enable_extended_expiry=true,enable_home_")
        .addHeader("page_size", "large")
        .addHeader("player-version", "7.6.2")
        .addHeader("response-config", "ar_browser_1_1")
        .addHeader("sling-interaction-id", "123e4567-e89b-12d3-a456-426614174000")
        .addHeader("timezone", "America/Los_Angeles")
        .build()

    // execute blocks the calling thread until the response arrives, and use closes the response
    // once the body string has been read.
    val responseBody = activity.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("Failed to get channels: $resp")
        resp.body?.string() ?: ""
    }

    // A missing body was turned into an empty string above, so it ends here as no channels.
    if (responseBody.isBlank()) return emptyList()

    val guide = activity.json.decodeFromString(ChannelGuideResponse.serializer(), responseBody)
    // Only the first special ribbon is read. In the mapping, missing fields fall back to defaults:
    // no title gives "No Title" and no color gives opaque black. A logo-type image is preferred
    // over the tile's main image.
    val tiles = guide.specialRibbons.firstOrNull()?.tiles ?: emptyList()

    // Channels are de-duplicated by their code, the last path segment of the tile's href
    return tiles.map { Channel(it.title ?: "No Title", it.href?.split('/')?.lastOrNull() ?: "", it.images?.firstOrNull { img -> img.imageType == "logo" }?.url ?: it.image?.url ?: "", it.focusRowBackgroundColor ?: "#FF000000", it.actions?.detailView?.url ?: "") }.distinctBy { it.code }
}
