/*
 * Resolves the asset's url field through mediaURL and hands it to player.prepare.
 */
package app.elmenix.android

import org.json.JSONObject

internal suspend fun lessonPagePrepare(player: LessonPlayer, asset: JSONObject) =
    player.prepare(mediaURL(str(asset, "url")))
