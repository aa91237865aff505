package app.elmenix.android

import org.json.JSONObject

/** Builds an object from pairs; a pair with a null value is left out. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } }

/** A missing field or JSON null reads as [fallback]; any other value as its text. */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

// The free forms get their own JVM names, as they would clash with the extensions.
@JvmName("strOf")
fun str(o: JSONObject, key: String, fallback: String = ""): String = o.str(key, fallback)

/** The objects of an array field, in order; a missing field or non-object element is skipped. */
fun JSONObject.objects(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

@JvmName("objectsOf")
fun objects(o: JSONObject, key: String): List<JSONObject> = o.objects(key)
