/*
 * Fetches LRC lyric text from the NetEase music web API and returns it as a string, or null on any
 * failure. fetch builds a keyword from song and artist, scores up to SEARCH_LIMIT search results
 * against normalized names, then downloads lyrics for the chosen id. fetchBySongId skips the
 * search and goes straight to the lyric request. Both run the blocking OkHttp calls on
 * Dispatchers.IO and turn any thrown Exception into null.
 */
package com.solvinex.overlay

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** 从网易云获取歌曲的 LRC 歌词文本，带歌名+歌手匹配打分 */
object LyricFetcher {

    private const val SEARCH_URL = "http://music.163.com/api/search/get"
    private const val LRC_URL = "http://music.163.com/api/song/lyric"
    private const val SEARCH_LIMIT = 8

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null when the keyword is blank, the search has no songs, or the response lacks a
     * body or expected JSON.
     */
    suspend fun fetch(song: String, artist: String, transOnly: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            try {
                val songId = searchBestSongId(song, artist) ?: return@withContext null
                fetchLrcById(songId, transOnly)
            } catch (_: Exception) {
                null
            }
        }

    /** 用已知 songId 获取歌词（不经过搜索匹配） */
    suspend fun fetchBySongId(songId: Long, transOnly: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            try {
                // Ids of zero or below return null without sending a request.
                if (songId <= 0) null else fetchLrcById(songId, transOnly)
            } catch (_: Exception) {
                null
            }
        }

    private fun searchBestSongId(song: String, artist: String): Long? {
        val keyword = "$song $artist".trim()
        if (keyword.isBlank()) return null

        val url = "$SEARCH_URL?s=${URLEncoder.encode(keyword, "UTF-8")}&type=1&limit=$SEARCH_LIMIT"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .header("Referer", "http://music.163.com/")
            .header("Cookie", "appver=2.0.2")
            .build()
        val resp = client.newCall(req).execute()
        val result = JSONObject(resp.body?.string() ?: return null).optJSONObject("result") ?: return null
        val songs = result.optJSONArray("songs") ?: return null
        resp.close()
        if (songs.length() == 0) return null

        // 本地匹配打分
        val targetSong = normalize(song)
        val targetArtist = normalize(artist)
        var bestId: Long? = null
        // Starting at 0 means a candidate needs at least one point to be chosen, and a strict
        // comparison keeps the earlier, higher-ranked result on ties.
        var bestScore = 0

        for (i in 0 until songs.length()) {
            val candidate = songs.getJSONObject(i)
            val candName = normalize(candidate.optString("name"))
            val candArtists = candidate.optJSONArray("artists")?.let { arr ->
                (0 until arr.length()).map { normalize(arr.getJSONObject(it).optString("name")) }
            } ?: emptyList()
            val score = matchScore(candName, candArtists, targetSong, targetArtist)
            if (score > bestScore) {
                bestScore = score
                bestId = candidate.getLong("id")
            }
        }
        // 0分回退：用排名第1的歌
        return bestId ?: songs.getJSONObject(0).getLong("id")
    }

    /**
     * An exact title match scores 4 and a containment match scores 2, while an exact artist scores
     * 3 and a containment scores 1, so the maximum is 7. For example, target "hello" against
     * "helloacoustic" scores 2, and adding an exact artist brings it to 5.
     */
    private fun matchScore(candName: String, candArtists: List<String>, targetSong: String, targetArtist: String): Int {
        var score = 0
        // The emptiness checks matter because an empty string is contained in every string and
        // would otherwise earn partial points.
        if (candName.isNotEmpty() && candName == targetSong) score += 4
        else if (candName.isNotEmpty() && targetSong.isNotEmpty() && (candName.contains(targetSong) || targetSong.contains(candName))) score += 2
        // With a blank artist only the title can score.
        if (targetArtist.isNotEmpty()) {
            if (candArtists.any { it == targetArtist }) score += 3
            else if (candArtists.any { it.isNotEmpty() && (it.contains(targetArtist) || targetArtist.contains(it)) }) score += 1
        }
        return score
    }

    /**
     * Bracket and punctuation removal runs before the prefix strip, and the dot is not removed
     * there, so "feat. X" still loses its prefix. The prefix is only matched at the start and only
     * in the listed spellings. For example, "Hello (Live)" becomes "hellolive".
     */
    private fun normalize(s: String): String {
        return s
            .replace(Regex("[\\[\\]（）()【】《》\"'\u201C\u201D\u2018\u2019・·—\\-_/+]"), "") // strip brackets & punctuation
            .replace(Regex("^(feat|ft|cover|Live|live|Remix|remix|DJ|dj|with|featuring)\\.?\\s*"), "")
            .replace(Regex("\\s+"), "")
            .trim()
            .lowercase()
    }

    private fun fetchLrcById(songId: Long, transOnly: Boolean): String? {
        val url = "$LRC_URL?id=$songId&lv=-1&kv=1&tv=-1"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            .header("Referer", "http://music.163.com/")
            .header("Cookie", "appver=2.0.2")
            .build()
        val resp = client.newCall(req).execute()
        val root = JSONObject(resp.body?.string() ?: return null)
        resp.close()

        val tlrc = root.optJSONObject("tlyric")?.optString("lyric") ?: ""
        val lrc = root.optJSONObject("lrc")?.optString("lyric") ?: ""
        // A non-blank translation is returned when transOnly is set. Otherwise the original is
        // returned, falling back to the translation, then to null.
        return if (transOnly && tlrc.isNotBlank()) tlrc else lrc.ifBlank { if (tlrc.isNotBlank()) tlrc else null }
    }
}
