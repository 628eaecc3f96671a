/*
 * Serializable image with a required url; JSON key image_type maps to imageType, null when absent.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Image(
    val url: String,
    @SerialName("image_type")
    val imageType: String? = null,
)
