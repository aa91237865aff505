package app.elmenix.android

import org.json.JSONObject

/**
 * Turns a generation pack of GET /api/app/v1/model into the theme the rewards screens read: id,
 * title (+ title_translations) and items, each with id, image, name, personality (+ their
 * _translations), kind and target.target_id. The server sends packs in that shape, so a pack is
 * returned as is.
 */
fun bundledContentPack(pack: JSONObject): JSONObject = pack
