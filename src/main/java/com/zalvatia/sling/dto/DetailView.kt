/*
 * Serializable wrapper for one required url; decoding fails when it is absent.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.Serializable

@Serializable
data class DetailView(
    val url: String
)
