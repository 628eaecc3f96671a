/*
 * Wraps one optional action read from key DETAIL_VIEW; a missing key leaves it null.
 */
package com.zalvatia.sling

import com.zalvatia.sling.dto.DetailView
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Actions(
    @SerialName("DETAIL_VIEW") val detailView: DetailView? = null,
)
