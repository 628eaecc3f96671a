/*
 * Wraps an ordered list of Tile values in one serializable record.
 */
package com.zalvatia.sling

import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes tiles as a list, keeping their order.
 */
@Serializable
data class SpecialRibbon(val tiles: List<Tile>)
