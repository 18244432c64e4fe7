/*
 * Holds one overlay widget as an immutable value and parses it from a JSON object. The parser
 * returns null instead of throwing when the id, the type, any of the four geometry values or the
 * kinds map is missing or malformed. Optional display fields fall back to their defaults.
 */
package dev.evdebex.connected.overlay

import org.json.JSONObject

/**
 * One widget on the streamer's overlay canvas, with its position and size
 * ([x], [y], [w], [h]) and display preferences.
 */
data class OverlayWidget(
    val id: String,
    val type: Type,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val textScale: Double = 1.0,
    val rounded: Boolean = true,
    /** For chat widgets: where new messages are placed, "bottom" by default. */
    val chatNewestAt: String = "bottom",
    /** Background opacity, 0–1. */
    val bgOpacity: Double = 1.0,
    val kinds: Map<String, KindPrefs> = emptyMap(),
) {
    enum class Type {
        ALERT_BOX,
        CHAT_BOX,
    }

    companion object {
        /**
         * Six fixed kind keys, each mapped to a fresh default KindPrefs.
         */
        fun defaultKinds(): Map<String, KindPrefs> =
            listOf(
                "donation", "bits", "follow", "sub", "raid", "reward",
            ).associateWith { KindPrefs() }

        fun fromJson(json: JSONObject): OverlayWidget? {
            if (json.isNull("id")) return null
            // Only "alertBox" and "chatBox" are accepted; any other or missing type rejects the
            // widget.
            val type = when (json.optString("type")) {
                "alertBox" -> Type.ALERT_BOX
                "chatBox" -> Type.CHAT_BOX
                else -> return null
            }
            // optDouble yields NaN for a missing or non-numeric value, so the check below rejects
            // a widget that lacks any coordinate or size.
            val x = json.optDouble("x")
            val y = json.optDouble("y")
            val w = json.optDouble("w")
            val h = json.optDouble("h")
            if (x.isNaN() || y.isNaN() || w.isNaN() || h.isNaN()) return null

            // Absent or JSON-null kinds give an empty map, but a kinds value that is not an
            // object, or any entry that is not an object, rejects the whole widget.
            val kinds: Map<String, KindPrefs> = if (json.isNull("kinds")) emptyMap()
            else {
                val kindsJson = json.optJSONObject("kinds") ?: return null
                val parsed = HashMap<String, KindPrefs>()
                val keys = kindsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val entry = kindsJson.optJSONObject(key) ?: return null
                    parsed.put(key, KindPrefs.fromJson(entry))
                }
                parsed
            }

            // An explicit null chatNewestAt still becomes "bottom"; a bgOpacity of 1.5 becomes 1.0
            // and -0.2 becomes 0.0.
            return OverlayWidget(
                id = json.optString("id"),
                type = type,
                x = x, y = y, w = w, h = h,
                textScale = json.optDouble("textScale", 1.0),
                rounded = json.optBoolean("rounded", true),
                chatNewestAt = if (json.isNull("chatNewestAt")) "bottom"
                    else json.optString("chatNewestAt", "bottom"),
                // Clamped into the valid 0–1 range.
                bgOpacity = json.optDouble("bgOpacity", 1.0).coerceIn(0.0, 1.0),
                kinds = kinds,
            )
        }
    }
}
