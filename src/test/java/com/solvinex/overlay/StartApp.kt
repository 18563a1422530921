package com.solvinex.overlay

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.PlaybackState
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The app's start, with Robolectric as its Android host: `mvn test -Dtest=StartApp` (left out of the plain test run).
 * The user grants the overlay permission, opens MainActivity from the launcher, taps 开启悬浮歌词 and 试看演示; then
 * the music app plays a song, its lyrics coming from the stand-in lyrics API in stubs/lyricapi.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppHost()
        ShadowSettings.setCanDrawOverlays(true)
        val activity = host.launch().get()
        activity.findViewById<Button>(R.id.btnToggle)!!.performClick()
        host.deliver()
        activity.findViewById<Button>(R.id.btnTest)!!.performClick()
        host.deliver()
        host.play(4000)
        println("status: " + activity.findViewById<TextView>(R.id.statusText)!!.text)
        println("overlay windows: " + host.overlayWindows().size)
        val overlay = host.overlay()
        val dm = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFF202830.toInt())
        overlay.draw(Canvas(bitmap))
        File("target/overlay.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("overlay drawn to target/overlay.png")

        // The music app's part: notification access granted, a song playing, its notification posted.
        val api = host.startLyricApi()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NeteaseListener::class.java).flattenToString())
        val listener = Robolectric.buildService(NeteaseListener::class.java).create().get()
        host.musicSession("海边的风", "林小夏", "103", PlaybackState.STATE_PLAYING, 2000)
        listener.onNotificationPosted(host.musicNotification("海边的风", "林小夏"))
        val sent = host.awaitStart()
        println("first lyric line sent to the overlay: " +
            (sent?.getStringExtra("lrc")?.let { LrcParser.parseLrc(it).firstOrNull()?.text } ?: "none"))
        host.deliver()
        api.stop()
    }
}
