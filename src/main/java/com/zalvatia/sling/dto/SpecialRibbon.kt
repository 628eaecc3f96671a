/*
 * Serializable wrapper whose tiles list is required, so decoding fails without it.
 */
package com.zalvatia.sling.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecialRibbon(
    val tiles: List<Tile>,
)
