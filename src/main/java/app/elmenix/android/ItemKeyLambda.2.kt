package app.elmenix.android

/**
 * Maps an index to its item's key. The index must lie within items.
 */
private class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
