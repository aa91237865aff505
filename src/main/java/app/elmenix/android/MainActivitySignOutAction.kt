package app.elmenix.android

/** Signs the user out through the model */
suspend fun MainActivitySignOutAction(model: AppModel) {
    // Suspends until the model's sign-out finishes, so callers need a coroutine.
    model.signOut()
}
