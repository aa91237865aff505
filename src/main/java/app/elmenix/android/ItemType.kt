package app.elmenix.android

/** Every item has the same (null) content type. */
class ItemType(private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The read still throws for an out-of-range index, as in ItemKey.
    items[index]
    return null
  }
}
