/*
 * Shows a vertical, remote-control-driven channel picker in which the highlighted entry is kept
 * near the middle of a fixed-width column. ChannelSwitcher keeps the selected index in Compose
 * state. Up and Down key presses change that index, which restarts a scroll effect, while Enter or
 * Right hands the channel at that index to the caller's callback. Focus is requested once on entry
 * so that key events reach the container. Each row is drawn by ChannelItem, which animates its
 * scale and opacity from the single `isSelected` flag.
 */
package com.zalvatia.sling

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun ChannelSwitcher(
    channels: List<Channel>,
    onChannelSelected: (Channel) -> Unit,
    modifier: Modifier = Modifier,
    initialChannelIndex: Int = 0
) {
    // The list first opens with the initial channel as its first visible item; the selection
    // effect below then scrolls it again.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialChannelIndex)
    val scope = rememberCoroutineScope()
    // Because `remember` has no key, a later change to `initialChannelIndex` does not reset this
    // selection.
    var selectedChannelIndex by remember { mutableStateOf(initialChannelIndex) }
    val itemHeight = 96.dp
    val focusRequester = remember { FocusRequester() }

    // The effect runs on first composition and on every index change, and a new index cancels a
    // scroll still in progress. It takes the middle visible item and measures how far that item's
    // centre sits from the viewport centre. For example, with a 1000 px viewport and an item at
    // offset 300 with size 200, itemCenter is 400 and offset is -100, so 100 is passed as the
    // scroll offset.
    LaunchedEffect(selectedChannelIndex) {
        val middleIndex = listState.layoutInfo.visibleItemsInfo.size / 2
        val item = listState.layoutInfo.visibleItemsInfo.getOrNull(middleIndex)
        if (item != null) {
            val center = listState.layoutInfo.viewportSize.height / 2
            val itemCenter = item.offset + item.size / 2
            val offset = itemCenter - center
            listState.animateScrollToItem(selectedChannelIndex, -offset)
        } else {
            listState.animateScrollToItem(selectedChannelIndex, 0)
        }
    }

    // `Unit` as the key makes this run once. It relies on the `focusRequester` and `focusable`
    // modifiers below already being attached to the box.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(120.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Up and Down return true even when the index is already at an end, so those
                    // presses are consumed there. Any other key, and every key-up event, returns
                    // false and is left unhandled.
                    when (event.key) {
                        Key.DirectionUp -> {
                            if (selectedChannelIndex > 0) {
                                selectedChannelIndex--
                            }
                            true
                        }
                        Key.DirectionDown -> {
                            // With an empty list the bound is -1, so the index never increments.
                            if (selectedChannelIndex < channels.size - 1) {
                                selectedChannelIndex++
                            }
                            true
                        }
                        Key.Enter, Key.DirectionRight -> {
                            // `getOrNull` makes Enter do nothing when the index has no channel, as
                            // with an empty list.
                            channels.getOrNull(selectedChannelIndex)?.let(onChannelSelected)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
    ) {
        val windowHeight = with(LocalDensity.current) { constraints.maxHeight.toDp() }
        // Padding each side by half the space left over lets the first and last rows reach the
        // middle. For example, a 600 dp window gives (600 - 96) / 2 = 252 dp.
        val verticalPadding = (windowHeight - itemHeight) / 2

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = verticalPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items(channels.size) { index ->
                val channel = channels[index]
                // A tap calls the callback directly and leaves `selectedChannelIndex`, and so the
                // highlight, unchanged.
                ChannelItem(
                    channel = channel,
                    isSelected = index == selectedChannelIndex,
                    itemHeight = itemHeight,
                    onClick = remember(onChannelSelected, channels, index) {
                        { onChannelSelected(channels[index]) }
                    }
                )
            }
        }
    }
}

@Composable
fun ChannelItem(
    channel: Channel,
    isSelected: Boolean,
    itemHeight: Dp,
    onClick: () -> Unit
) {
    // The `scale` modifier acts at draw time, so a selected card grows by 20% without changing the
    // space the list gives it.
    val scale by animateFloatAsState(
        targetValue = if (isSelected) 1.2f else 1f,
        label = "scale"
    )

    // One alpha value dims both the logo tint and the title, so the two always fade together.
    val alpha by animateFloatAsState(
        targetValue = if (isSelected) 1f else 0.6f,
        label = "alpha"
    )

    // The container is transparent, so selection is marked only by the border, elevation, scale
    // and brightness.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.8f)  // Make item width 80% of parent
            .height(itemHeight)
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .scale(scale)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isSelected) 8.dp else 0.dp
        ),
        border = if (isSelected) BorderStroke(2.dp, Color.White) else null
    ) {
        // The title is used both as the visible label and as the logo's accessibility description.
        val channelName = channel.title
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Load channel logo
            AsyncImage(
                model = channel.logo,
                contentDescription = channelName,
                modifier = Modifier
                    .size(itemHeight * 0.5f),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = alpha))
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Channel name
            Text(
                text = channelName,
                color = Color.White.copy(alpha = alpha),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
