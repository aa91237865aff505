/*
 * Single shared function that ignores its argument and always returns null.
 */
package app.elmenix.android

import kotlin.jvm.internal.Lambda

internal object NullItemKey : Lambda<Void?>(1),
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
