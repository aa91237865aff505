/*
 * Returns null for every input, whatever its type.
 */
package app.elmenix.android

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
