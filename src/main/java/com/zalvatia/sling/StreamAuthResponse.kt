/*
 * Serializable holder pairing a stream's JWT with its m3u8 playlist URL.
 */
package com.zalvatia.sling

import kotlinx.serialization.Serializable

@Serializable
data class StreamAuthResponse(
    val jwt: String,
    val m3u8_url: String
)
