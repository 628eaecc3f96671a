/*
 * Lets a per-item content-type lambda be called by grid index.
 */
package com.zalvatia.sling

private class ContentTypeFunction<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
