/*
 * Builds an overlay layout from JSON by collecting the entries of its widgets array that parse as
 * widgets.
 */
package dev.evdebex.connected.overlay

import org.json.JSONObject

data class OverlayLayout(val widgets: List<OverlayWidget> = emptyList()) {
    companion object {
        fun fromJson(json: JSONObject): OverlayLayout? {
            // A missing or non-array "widgets" field yields null, while an empty array gives an
            // empty layout.
            val array = json.optJSONArray("widgets") ?: return null
            val list = ArrayList<OverlayWidget>(array.length())
            for (i in 0 until array.length()) {
                // Non-object entries are skipped.
                array.optJSONObject(i)?.let { OverlayWidget.fromJson(it) }?.let { list.add(it) }
            }
            return OverlayLayout(list)
        }
    }
}
