/*
 * Serializable schedule entry for one program, where each field may be null.
 */
package com.zalvatia.sling

import kotlinx.serialization.Serializable

@Serializable
data class ProgramInfo(
    val title: String?,
    val episodeTitle: String?,
    val scheduleStart: String?,
    val scheduleEnd: String?
)
