/*
 * Checks JSON parsing of overlay widgets and layouts. A widget with a missing id, an unknown type,
 * a non-numeric position or malformed kinds parses to null. A valid widget has its out-of-range or
 * null optional fields clamped or defaulted. A layout keeps only the entries that parse and is
 * null without a widgets array.
 */
package dev.evdebex.connected.overlay

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayLayoutTest {
    /**
     * Builds a valid alert box and splices extra fields in before its closing brace.
     */
    private fun widget(extra: String) = OverlayWidget.fromJson(JSONObject("""{"id":"a","type":"alertBox","x":0.1,"y":0.2,"w":0.3,"h":0.4$extra}"""))

    @Test
    fun `a widget needs id, known type, four numbers and well-formed kinds`() {
        val w = widget(""","bgOpacity":3,"chatNewestAt":null,"kinds":{"follow":{"show":false}}}""")!!
        // A bgOpacity of 3 is clamped to 1.0; the third argument is the allowed delta.
        assertEquals(1.0, w.bgOpacity, 0.0)
        // A null chatNewestAt falls back to bottom.
        assertEquals("bottom", w.chatNewestAt)
        // A kinds entry that gives only show gets tts set to true by default.
        assertEquals(KindPrefs(show = false, tts = true), w.kinds["follow"])
        assertNull(OverlayWidget.fromJson(JSONObject("""{"type":"alertBox","x":0,"y":0,"w":1,"h":1}""")))
        assertNull(OverlayWidget.fromJson(JSONObject("""{"id":"a","type":"poll","x":0,"y":0,"w":1,"h":1}""")))
        assertNull(OverlayWidget.fromJson(JSONObject("""{"id":"a","type":"chatBox","x":"left","y":0,"w":1,"h":1}""")))
        // kinds must be an object of objects: an array, or an entry that is a boolean, rejects the
        // whole widget.
        assertNull(widget(""","kinds":[]"""))
        assertNull(widget(""","kinds":{"follow":true}"""))
    }

    @Test
    fun `a layout keeps its good widgets and needs a widgets array`() {
        val layout = OverlayLayout.fromJson(JSONObject(
            """{"widgets":[{"id":"c","type":"chatBox","x":0,"y":0,"w":1,"h":1},{"id":"x"},7]}"""))!!
        assertEquals(listOf("c"), layout.widgets.map { it.id })
        assertNull(OverlayLayout.fromJson(JSONObject("""{"items":[]}""")))
    }
}
