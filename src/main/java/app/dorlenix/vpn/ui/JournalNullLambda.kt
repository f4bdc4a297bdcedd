/*
 * Ignores its argument, so every journal item gets the same null content type.
 */
package app.dorlenix.vpn.ui

// Default content type for lazy list items: always null.
internal object JournalNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
