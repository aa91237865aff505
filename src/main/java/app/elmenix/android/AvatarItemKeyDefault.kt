/*
 * Key function that returns null for every item, whatever it is.
 */
package app.elmenix.android

object AvatarItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
