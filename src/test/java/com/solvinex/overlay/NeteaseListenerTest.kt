/*
 * Checks NeteaseListener, LyricFetcher and LrcParser against LyricApiServer on a loopback port.
 * setUp starts the server and points the JVM proxy at it before building the listener. Tests
 * register a music session, call the listener's notification callbacks directly, and read the
 * service starts it records for the overlay. Fetching happens on another thread, so starts are
 * awaited, and the server's request log shows which endpoints were called.
 */
package com.solvinex.overlay

import android.content.Intent
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import kotlinx.coroutines.runBlocking
import lyricapi.LyricApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NeteaseListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private lateinit var api: LyricApiServer
    private lateinit var listener: NeteaseListener

    @Before
    fun setUp() {
        api = host.startLyricApi()
        listener = Robolectric.buildService(NeteaseListener::class.java).create().get()
    }

    @After
    fun tearDown() {
        // Clearing the proxy properties keeps later tests from sending HTTP to the stopped
        // server's port.
        api.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Waits for a recorded start, then consumes it so that the next call sees the one after.
     */
    private fun nextStart(): Intent? = host.awaitStart()?.also { shadowOf(app).nextStartedService }

    /**
     * parseLrc orders lines by time, so this is the earliest line.
     */
    private fun firstLine(intent: Intent?) = LrcParser.parseLrc(intent!!.getStringExtra("lrc")!!).first().text

    @Test
    fun job13_newSongLyricsByMediaId() {
        host.musicSession("海边的风", "林小夏", "103", PlaybackState.STATE_PLAYING, 5000)
        listener.onNotificationPosted(host.musicNotification("海边的风", "林小夏"))
        val sent = nextStart()
        assertEquals("com.solvinex.overlay.SET_LRC", sent!!.action)
        assertEquals("海边的风 吹过黄昏", firstLine(sent))
        // The position sent is at least the 5000 ms the session reported.
        assertTrue(sent.getLongExtra("position_ms", 0) >= 5000)
        // With a media id, only the lyric endpoint is asked and no search is made.
        assertEquals(listOf("/api/song/lyric"), api.requests.map { it.substringBefore('?') })
    }

    @Test
    fun job13_withoutMediaIdTheSongIsFoundBySearch() {
        host.musicSession("海边的风", "林小夏", null, PlaybackState.STATE_PLAYING, 0)
        listener.onNotificationPosted(host.musicNotification("海边的风", "林小夏"))
        assertEquals("海边的风 吹过黄昏", firstLine(nextStart()))
        assertTrue(api.requests[0].startsWith("/api/search/get"))
    }

    @Test
    fun job13_aSlowerFetchForTheSkippedSongIsNotShown() {
        // Song 101's lyric answers 1000 ms late, and by then 103 is playing; since no second start
        // appears within 1500 ms, the late result is dropped.
        api.lyricDelayMs[101L] = 1000L
        host.musicSession("海边的风", "阿卡", "101", PlaybackState.STATE_PLAYING, 0)
        listener.onNotificationPosted(host.musicNotification("海边的风", "阿卡"))
        // Removing the first controller leaves the new session as the only one MediaSessionManager
        // reports.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
        host.musicSession("海边的风", "林小夏", "103", PlaybackState.STATE_PLAYING, 0)
        listener.onNotificationPosted(host.musicNotification("海边的风", "林小夏"))
        assertEquals("海边的风 吹过黄昏", firstLine(nextStart()))
        Thread.sleep(1500)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun job13_noLyricLineAndIgnoredNotifications() {
        listener.onNotificationPosted(host.musicNotification("这首不算", "别的播放器", pkg = "com.example.player"))
        listener.onNotificationPosted(host.musicNotification("", ""))
        // Notifications from another package, or with an empty title and text, start nothing; the
        // 200 ms wait gives a start time to show up.
        Thread.sleep(200)
        assertNull(shadowOf(app).peekNextStartedService())
        host.musicSession("静夜", "林小夏", null, PlaybackState.STATE_PLAYING, 0)
        listener.onNotificationPosted(host.musicNotification("静夜", "林小夏"))
        // With no lyrics to show, the listener still sends a one-line LRC at time zero.
        assertEquals("[00:00.00]这首歌暂无歌词", nextStart()!!.getStringExtra("lrc"))
    }

    @Test
    fun job10_job13_savedTranslationFirstSendsTheTranslation() {
        val ui = host.launch().get()
        ui.findViewById<android.widget.CheckBox>(R.id.chkTrans)!!.isChecked = true
        // Saving with the translation box checked makes the listener send song 102's translated
        // lyric instead of the original, whose first line is English.
        ui.findViewById<android.widget.Button>(R.id.btnSaveSettings)!!.performClick()
        host.musicSession("Morning Light", "Nova", "102", PlaybackState.STATE_PLAYING, 0)
        listener.onNotificationPosted(host.musicNotification("Morning Light", "Nova"))
        assertEquals("晨光照在窗上", firstLine(nextStart()))
    }

    @Test
    fun job14_job15_sameSongSyncsStateAndRemovalStops() {
        val music = host.musicSession("海边的风", "林小夏", "103", PlaybackState.STATE_PLAYING, 1000)
        val posted = host.musicNotification("海边的风", "林小夏")
        listener.onNotificationPosted(posted)
        assertEquals("com.solvinex.overlay.SET_LRC", nextStart()!!.action)

        shadowOf(music).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 8000, 0f).build())
        // Posting the same song again with a paused session sends PAUSE at the session's 8000 ms
        // and fetches nothing new.
        listener.onNotificationPosted(posted)
        val paused = nextStart()!!
        assertEquals("com.solvinex.overlay.PAUSE", paused.action)
        assertEquals(8000L, paused.getLongExtra("position_ms", 0))
        assertEquals(1, api.requests.size)

        listener.onNotificationRemoved(posted)
        assertEquals("com.solvinex.overlay.STOP", nextStart()!!.action)
        // After removal, the same song counts as new again, giving SET_LRC and a second request.
        listener.onNotificationPosted(posted)
        assertEquals("com.solvinex.overlay.SET_LRC", nextStart()!!.action)
        assertEquals(2, api.requests.size)
    }

    /**
     * The artist decides the match, so 林小夏 gets song 103's lyric.
     */
    @Test
    fun job16_job17_fetcherPicksTheBestMatchOrGivesNull() = runBlocking {
        // 101 (same name, another artist) comes before 103 in the search result
        assertEquals("海边的风 吹过黄昏", LrcParser.parseLrc(LyricFetcher.fetch("海边的风", "林小夏")!!).first().text)
        assertEquals("Morning light on the window", LrcParser.parseLrc(LyricFetcher.fetchBySongId(102)!!).first().text)
        // A blank title, an unknown song, an id without lyrics, id 0 and a stopped server all give
        // null rather than an exception.
        assertNull(LyricFetcher.fetch(" ", ""))
        assertNull(LyricFetcher.fetch("不存在的歌", "无名氏"))
        assertNull(LyricFetcher.fetchBySongId(104))
        assertNull(LyricFetcher.fetchBySongId(0))
        api.stop()
        assertNull(LyricFetcher.fetchBySongId(103))
    }

    @Test
    fun job18_parseLrc() {
        // Fractions read as decimal seconds: .5 is 500 ms, .05 is 50 ms and .123 is 123 ms, while
        // [01:00] with no fraction is 60000 ms. Untagged and empty lines are dropped, a line with
        // two tags appears twice, and the result is sorted by time.
        val lines = LrcParser.parseLrc("[00:01.5]半秒\n[00:10.123]毫秒\n没有时间的行\n[00:02.00]\n[01:00]一分钟\n[00:00.05]最早\n[00:03.00][00:20.00]副歌")
        assertEquals(listOf(50L to "最早", 1500L to "半秒", 3000L to "副歌", 10123L to "毫秒", 20000L to "副歌", 60000L to "一分钟"),
            lines.map { it.timeMs to it.text })
    }
}
