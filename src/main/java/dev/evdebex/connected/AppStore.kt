package dev.evdebex.connected

import android.content.Context

/** The app's settings, kept in SharedPreferences so they survive restarts. */
class AppStore(context: Context) {
    private val prefs = context.getSharedPreferences("connected", Context.MODE_PRIVATE)

    var relayOrigin: String
        get() = prefs.getString("relayOrigin", "") ?: ""
        set(v) = prefs.edit().putString("relayOrigin", v.trimEnd('/')).apply()
    var accessCode: String
        get() = prefs.getString("accessCode", "") ?: ""
        set(v) = prefs.edit().putString("accessCode", v).apply()
    var ownerToken: String
        get() = prefs.getString("ownerToken", "") ?: ""
        set(v) = prefs.edit().putString("ownerToken", v).apply()
    var srtLatencySeconds: Int
        get() = prefs.getInt("srtLatencySeconds", 2)
        set(v) = prefs.edit().putInt("srtLatencySeconds", v).apply()
    var bonded: Boolean
        get() = prefs.getBoolean("bonded", false)
        set(v) = prefs.edit().putBoolean("bonded", v).apply()
    var resolutionHeight: Int
        get() = prefs.getInt("resolutionHeight", 720)
        set(v) = prefs.edit().putInt("resolutionHeight", v).apply()

    /** "srt" or "webrtc". */
    val transport: String get() = prefs.getString("transport", "srt") ?: "srt"

    fun setTransport(value: String) = prefs.edit().putString("transport", value).apply()
}
