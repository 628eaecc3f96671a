/*
 * Holds a stream authorization request body for kotlinx.serialization; callers must supply
 * subscriber_id and qvt, while every other field has a default.
 */
package com.zalvatia.sling

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and the flag-like fields hold strings such as
 * "true" rather than booleans.
 */
@Serializable
data class StreamAuthRequest(
    val subscriber_id: String,
    val drm: String = "widevine",
    val qvt: String,
    val os_version: String = "10",
    val device_name: String = "browser",
    val os_name: String = "Windows",
    val brand: String = "sling",
    val account_status: String = "active",
    val advertiser_id: String? = null,
    val support_mode: String = "false",
    val ssai_vod: String = "true",
    val ssai_dvr: String = "true"
)
