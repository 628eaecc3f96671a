/*
 * Draws the grid cell at a given index: it looks up that channel, checks whether its code is in
 * the favorites set, and wraps both callbacks so they are bound to this channel before passing
 * them to ChannelCard.
 */
package com.zalvatia.sling

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChannelGridItemContent(
    private val items: List<Channel>,
    private val favoriteChannels: Set<String>,
    private val activity: MainActivity,
    private val onFavoriteToggle: (String) -> Unit,
    private val onChannelClick: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        val isFavorite = channel.code in favoriteChannels
        // Keyed on the callback and the channel, so the same lambda is reused across
        // recompositions until either changes; it ignores its argument and always toggles this
        // channel's code.
        val onFavoriteToggleChannel = remember(onFavoriteToggle, channel) {
            { _: String -> onFavoriteToggle(channel.code) }
        }
        val onClick = remember(onChannelClick, channel) {
            { onChannelClick(channel) }
        }

        // ChannelCard is resolved as a member of the activity, so it needs this receiver.
        with(activity) {
            ChannelCard(
                channel,
                isFavorite,
                onFavoriteToggleChannel,
                onClick
            )
        }
    }
}
