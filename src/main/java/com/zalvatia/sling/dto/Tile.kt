/*
 * Serializable tile model that derives a channel code from its link and picks a logo URL from its
 * images.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Tile(
    val title: String,
    val href: String,
    val image: Image? = null,
    val images: List<Image> = emptyList(),
    @SerialName("focus_row_background_color")
    val focusRowBackgroundColor: String? = null,
    val actions: Actions? = null
) {
    /**
     * Takes the text after the last slash, so "x/y/abc" gives "abc" and a trailing slash gives an
     * empty string.
     */
    val channelCode: String get() = href.split('/').last()
    /**
     * Uses the single image's URL first, then the first image typed "logo", and is null when
     * neither yields a URL.
     */
    val logoUrl: String? get() = image?.url ?: images.find { it.imageType == "logo" }?.url
}
