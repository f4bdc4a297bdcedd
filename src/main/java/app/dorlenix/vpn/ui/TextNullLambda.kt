/*
 * Ignores its argument, so every text-list item gets the same null content type.
 */
package app.dorlenix.vpn.ui

// Default content type for lazy list items: always null.
internal object TextNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
