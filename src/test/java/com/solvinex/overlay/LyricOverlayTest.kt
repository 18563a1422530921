package com.solvinex.overlay

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LyricOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private val lrc = "[00:01.00]第一行歌词\n[00:03.00]第二行歌词\n[00:06.00]第三行歌词"

    private fun send(action: String, position: Long? = null, lrc: String? = null) {
        val intent = Intent(app, LyricOverlayService::class.java).setAction("com.solvinex.overlay.$action")
        if (position != null) intent.putExtra("position_ms", position)
        if (lrc != null) intent.putExtra("lrc", lrc)
        app.startForegroundService(intent)
        host.deliver()
    }

    @Test
    fun job11_serviceCarriesOutPlayPauseAndStop() {
        send("SET_LRC", lrc = lrc)
        val view = host.overlay()
        send("PAUSE", position = 3500)
        host.play(5000)
        assertEquals("第二行歌词", host.shownText(view))
        send("PLAY")
        host.play(3000)
        assertEquals("第三行歌词", host.shownText(view))
        send("PLAY", position = 1200)
        host.play(500)
        assertEquals("第一行歌词", host.shownText(view))
        send("STOP")
        host.play(3000)
        assertEquals("", host.shownText(view))
        // stopping the service removes the window, and the view's frames stop with it
        app.stopService(Intent(app, LyricOverlayService::class.java))
        host.deliver()
        host.play(100)
        assertEquals(0, host.overlayWindows().size)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    private fun playing(text: String) = LyricView(app).apply { setLrc(text, autoplay = true) }

    @Test
    fun job12_linesAppearAtTheirTimes() {
        val view = playing(lrc)
        host.play(2900)
        assertEquals("第一行歌词", host.shownText(view))
        // 1200 ms to type 5 characters: the first shows 240 ms into the line
        host.play(400)
        assertEquals("第", host.shownText(view))
        // a line with two time tags comes back at the second
        val chorus = playing("[00:00.50][00:02.00]副歌\n[00:01.00]主歌")
        host.play(2200)
        assertEquals("副歌", host.shownText(chorus))
    }

    @Test
    fun job12_typingSpeedFollowsTheGapToTheNextLine() {
        // 4000 ms gap less the 1800 ms margin over 4 characters: 550 ms a character
        var view = playing("[00:01.00]一二三四\n[00:05.00]下一行")
        host.play(1000 + 1300)
        assertEquals("一二", host.shownText(view))
        // a gap over 10 s types in 4000 ms: 1000 ms a character
        view = playing("[00:01.00]一二三四\n[00:13.00]下一行")
        host.play(1000 + 2500)
        assertEquals("一二", host.shownText(view))
        // the last line types at 50 ms a character
        view = playing("[00:01.00]一二三四五六七八")
        host.play(1000 + 125)
        assertEquals("一二", host.shownText(view))
    }

    @Test
    fun job12_pauseThenPlayResumesWherePaused() {
        val view = playing(lrc)
        host.play(2000)
        view.pause()
        host.play(5000)
        assertEquals("第一行歌词", host.shownText(view))
        view.play()
        host.play(800)
        assertEquals("第一行歌词", host.shownText(view))
        host.play(500)
        assertEquals("第", host.shownText(view))
        // new lyrics loaded while paused start from their own beginning
        host.play(5000)
        view.pause()
        view.setLrc("[00:01.00]新歌第一行\n[00:04.00]新歌第二行")
        view.play()
        host.play(2900)
        assertEquals("新歌第一行", host.shownText(view))
    }

    @Test
    fun job12_seekShowsTheWholeLine() {
        val view = playing(lrc)
        view.seekToMs(3200)
        host.play(100)
        assertEquals("第二行歌词", host.shownText(view))
        host.play(2800)
        assertEquals("第三行歌词".take(1), host.shownText(view).take(1))
    }
}
