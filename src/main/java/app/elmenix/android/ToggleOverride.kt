package app.elmenix.android

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Stores the inverse of the current visibility for the given line id. */
class ToggleOverride(
  private val overrides: SnapshotStateMap<String, Boolean>,
  private val id: String,
  private val visible: Boolean,
) : () -> Unit {
  override fun invoke() {
    // Stores the opposite of the visibility given when this was built.
    overrides[id] = !visible
  }
}
