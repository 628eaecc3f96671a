/*
 * Maps the DETAIL_VIEW key to an optional detail view, null when missing.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Actions(
    @SerialName("DETAIL_VIEW")
    val detailView: DetailView? = null
)
