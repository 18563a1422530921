package com.solvinex.overlay

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.WindowManager
import lyricapi.LyricApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Android's part for the app's services under Robolectric, which records service starts and stops but runs none:
 * each recorded start of LyricOverlayService is handed to its one instance (created on the first), each stop
 * destroys it.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<LyricOverlayService>? = null
    private var startId = 0

    /** MainActivity as the launcher starts it. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup()

    /** Starts the lyrics API stand-in and points the JVM's proxy settings, which OkHttp follows, at it. */
    fun startLyricApi(): LyricApiServer {
        val api = LyricApiServer.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", api.port().toString())
        return api
    }

    fun deliver() {
        val recorder = shadowOf(app)
        while (true) {
            val intent = recorder.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(LyricOverlayService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (recorder.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
    }

    /** The overlay windows that are up (the activity's own window is left out). */
    fun overlayWindows(): List<LyricView> = Shadow.extract<ShadowWindowManagerImpl>(
        app.getSystemService(WindowManager::class.java)).views.filterIsInstance<LyricView>()

    fun overlay(): LyricView = overlayWindows().single()

    /** Waits up to 5 s for the next service start that the app records (the listener fetches on another thread). */
    fun awaitStart(): Intent? {
        repeat(100) {
            shadowOf(app).peekNextStartedService()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** The music app's media session, registered where MediaSessionManager finds it. */
    fun musicSession(title: String, artist: String, mediaId: String?, state: Int, positionMs: Long): MediaController {
        val controller = MediaController(app, MediaSession(app, "cloudmusic").sessionToken)
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId).build())
        val speed = if (state == PlaybackState.STATE_PLAYING) 1f else 0f
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, positionMs, speed).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    /** A now-playing notification as the music app (or another app, by pkg) posts it. */
    fun musicNotification(title: String, text: String, pkg: String = "com.netease.cloudmusic") = StatusBarNotification(
        pkg, pkg, 1, null, 0, 0,
        Notification.Builder(app, "music").setContentTitle(title).setContentText(text)
            .setCategory(Notification.CATEGORY_TRANSPORT).build(),
        Process.myUserHandle(), null, 0L)

    /** Runs the main looper, and with it LyricView's frames and clock, for ms milliseconds. */
    fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The line that the view draws now, read from the fill layer of its glyphs. */
    fun shownText(view: LyricView): String {
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = shadowOf(canvas)
        return (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it) }
            .filter { it.paint.style == Paint.Style.FILL }.joinToString("") { it.text }
    }
}
