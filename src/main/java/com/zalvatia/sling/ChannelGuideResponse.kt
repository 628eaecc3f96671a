/*
 * Top-level guide payload whose special_ribbons list has no default, so that key must be present.
 */
package com.zalvatia.sling

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelGuideResponse(
    @SerialName("special_ribbons") val specialRibbons: List<SpecialRibbon>
)
