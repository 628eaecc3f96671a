/*
 * Serializable tile record whose fields all default to null, so input missing any key still
 * decodes.
 */
package com.zalvatia.sling

import com.zalvatia.sling.dto.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only focusRowBackgroundColor is renamed, reading the key focus_row_background_color.
 */
@Serializable
data class Tile(
    val title: String? = null,
    val href: String? = null,
    val image: Image? = null,
    val images: List<Image>? = null,
    val actions: Actions? = null,
    @SerialName("focus_row_background_color")
    val focusRowBackgroundColor: String? = null
)
