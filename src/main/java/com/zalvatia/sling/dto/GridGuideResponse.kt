/*
 * Decodes the special_ribbons key into a required list of SpecialRibbon entries.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GridGuideResponse(
    @SerialName("special_ribbons")
    val specialRibbons: List<SpecialRibbon>
)
