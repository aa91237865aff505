/*
 * Maps a list index to the key computed for items[index].
 */
package app.elmenix.android

class AvatarItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
