/*
 * Serializable channel record in which every field is required and non-null, so a missing key
 * fails decoding.
 */
package com.zalvatia.sling

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val title: String,
    val code: String,
    val logo: String,
    val color: String,
    val detail_url: String
)
