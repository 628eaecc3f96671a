/*
 * Lets a per-item key lambda be called by list index.
 */
package com.zalvatia.sling

internal class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return key(items[index])
    }
}
