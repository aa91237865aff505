package app.elmenix.android

/** Asks the user to choose one of their pets for a collectible (AppModel.petRequest). */
data class PetSelectionRequest(
    val itemId: String,
    val brokerageId: String,
    val brokerageName: String,
    val title: String,
    val subtitle: String,
    val allowCancel: Boolean,
)
