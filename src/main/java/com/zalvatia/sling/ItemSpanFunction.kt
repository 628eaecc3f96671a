/*
 * Maps a grid index to its item's span by running the item-based lambda inside the grid's span
 * scope.
 */
package com.zalvatia.sling

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanFunction<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must lie inside items.
        return scope.span(items[index])
    }
}
