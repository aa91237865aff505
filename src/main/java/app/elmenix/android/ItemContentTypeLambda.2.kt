package app.elmenix.android

/**
 * Maps an index to its item's content type. The index must lie within items.
 */
private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
