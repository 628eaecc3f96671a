/*
 * Key function that returns null for every item.
 */
package com.zalvatia.sling

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
