/*
 * Suspends until the given model finishes its own reload call.
 */
package app.elmenix.android

suspend fun reloadModel(model: AppModel) {
    model.reload()
}
