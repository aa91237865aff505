/*
 * Caches up to 24 values by key and evicts the oldest insertion when full; peek ignores age, while
 * fresh is true only within five minutes of the last put.
 */
package app.elmenix.android

internal class CatalogCache<T>(private val now: () -> Long = System::currentTimeMillis) {
  private val entries = linkedMapOf<String, Entry<T>>()

  fun peek(key: String): T? = entries[key]?.value

  fun fresh(key: String): Boolean {
    val entry = entries[key] ?: return false
    return now() - entry.saved < 300_000L
  }

  fun put(key: String, value: T) {
    // Removing first moves a re-put key to the newest slot and keeps it from counting toward the
    // size check.
    entries.remove(key)
    if (entries.size >= 24) entries.remove(entries.keys.first())
    entries[key] = Entry(value, now())
  }

  private data class Entry<T>(val value: T, val saved: Long)
}
