/*
 * Persists the browser's history, downloads, home shortcuts and settings in one SharedPreferences
 * file. Lists are kept as JSON arrays of objects, newest first; settings are plain preference
 * values, so every read reflects the last write and survives a restart of the app.
 */
package com.galrefen.browser.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

data class HistoryEntry(val title: String, val url: String)

data class DownloadRecord(val filename: String, val url: String)

class BrowserStore(context: Context) {
    private val prefs = context.getSharedPreferences("galrefen_store", Context.MODE_PRIVATE)

    private fun readList(key: String): List<JSONObject> {
        val array = JSONArray(prefs.getString(key, "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }

    private fun writeList(key: String, items: List<JSONObject>) {
        prefs.edit().putString(key, JSONArray(items).toString()).apply()
    }

    /** Newest first. */
    fun history(): List<HistoryEntry> =
        readList("history").map { HistoryEntry(it.getString("title"), it.getString("url")) }

    /** A repeat visit of the same URL moves it to the top. */
    fun addHistory(title: String, url: String) {
        val rest = readList("history").filter { it.getString("url") != url }
        writeList("history", listOf(JSONObject().put("title", title).put("url", url)) + rest)
    }

    fun downloads(): List<DownloadRecord> =
        readList("downloads").map { DownloadRecord(it.getString("filename"), it.getString("url")) }

    fun addDownload(record: DownloadRecord) {
        val entry = JSONObject().put("filename", record.filename).put("url", record.url)
        writeList("downloads", listOf(entry) + readList("downloads"))
    }

    /** Empties history and downloads; shortcuts and settings stay. */
    fun clearData() {
        prefs.edit().remove("history").remove("downloads").apply()
    }

    /** Home shortcuts as (name, url), in the order they were added. */
    fun shortcuts(): List<Pair<String, String>> =
        readList("shortcuts").map { it.getString("name") to it.getString("url") }

    fun addShortcut(name: String, url: String) {
        writeList("shortcuts", readList("shortcuts") + JSONObject().put("name", name).put("url", url))
    }

    fun removeShortcut(url: String) {
        writeList("shortcuts", readList("shortcuts").filter { it.getString("url") != url })
    }

    var shieldEnabled: Boolean
        get() = prefs.getBoolean("shield_enabled", true)
        set(value) = prefs.edit().putBoolean("shield_enabled", value).apply()

    var youtubeAdShield: Boolean
        get() = prefs.getBoolean("youtube_ad_shield", true)
        set(value) = prefs.edit().putBoolean("youtube_ad_shield", value).apply()

    var spotifyAdShield: Boolean
        get() = prefs.getBoolean("spotify_ad_shield", true)
        set(value) = prefs.edit().putBoolean("spotify_ad_shield", value).apply()

    var backgroundMedia: Boolean
        get() = prefs.getBoolean("background_media", true)
        set(value) = prefs.edit().putBoolean("background_media", value).apply()

    /** The "Site version.json URL" of the update dialog. */
    var updateUrl: String
        get() = prefs.getString("update_url", "").orEmpty()
        set(value) = prefs.edit().putString("update_url", value).apply()
}
