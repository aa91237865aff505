/*
 * Binds a fixed id to play, making a no-argument click handler.
 */
package app.elmenix.android

class PlayClick(private val play: (String) -> Unit, private val id: String) : () -> Unit {
  override fun invoke() {
    play(id)
  }
}
