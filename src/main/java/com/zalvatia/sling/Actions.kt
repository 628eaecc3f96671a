package com.zalvatia.sling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing DETAIL_VIEW key decodes to null through the default value.
 */
@Serializable
data class Actions(
    @SerialName("DETAIL_VIEW") val detailView: DetailView? = null,
)
