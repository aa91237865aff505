/*
 * Turns a per-item content-type function into an index-based one by looking each index up in list.
 */
package app.elmenix.android

import kotlin.jvm.internal.Lambda

import org.json.JSONObject

internal class ItemContentTypeLambda(
    private val contentType: (JSONObject) -> Any?,
    private val list: List<JSONObject>
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * The index must lie within list's bounds.
     */
    override fun invoke(index: Int): Any? {
        return contentType(list[index])
    }
}
