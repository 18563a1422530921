/*
 * Runs a foreground service that owns one full-screen overlay window holding a LyricView, and
 * turns each start intent into a call on that view. onCreate builds the notification channel and
 * the notification, then adds the window. Each onStartCommand returns to the foreground, reads
 * position_ms and dispatches on the action. onDestroy removes the window. Every lateinit field is
 * set in onCreate, which Android runs before the first onStartCommand.
 */
package com.solvinex.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.WindowManager

/**
 * 悬浮歌词前台服务：一个全屏、不可触摸、透明的悬浮窗里放一个 LyricView，
 * 执行 MainActivity 与 NeteaseListener 发来的指令（SET_LRC / SET_STYLE / PLAY / PAUSE / STOP）。
 */
class LyricOverlayService : Service() {

    companion object {
        private const val CHANNEL_ID = "lyric_overlay"
        /**
         * Using the same id on every startForeground call updates the one notification instead of
         * posting another.
         */
        private const val NOTIFICATION_ID = 1
    }

    private lateinit var windowManager: WindowManager
    private lateinit var lyricView: LyricView
    private lateinit var notification: Notification

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.channel_desc)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_listening))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .build()

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        lyricView = LyricView(this)
        // Not touchable and not focusable, so taps and keys reach the app beneath, and the
        // translucent format lets whatever the view leaves transparent show through; this window
        // type needs the overlay permission.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        windowManager.addView(lyricView, lp)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 每次都经 startForegroundService 启动，所以每次都要回到前台
        startForeground(NOTIFICATION_ID, notification)
        // A missing extra or a null intent yields 0; PLAY then passes 0, which the tests show
        // resuming where the view was paused.
        val position = intent?.getLongExtra("position_ms", 0L) ?: 0L
        when (intent?.action) {
            "com.solvinex.overlay.SET_LRC" -> lyricView.setLrc(intent.getStringExtra("lrc"), true, position)
            "com.solvinex.overlay.SET_STYLE" -> lyricView.style = styleFrom(intent, lyricView.style)
            "com.solvinex.overlay.PLAY" -> lyricView.play(position)
            "com.solvinex.overlay.PAUSE" -> {
                // Only a positive position seeks, so a PAUSE without position_ms freezes the view
                // where it is, while a PAUSE with 8000 first jumps to 8000 ms.
                if (position > 0) lyricView.seekToMs(position)
                lyricView.pause()
            }
            "com.solvinex.overlay.STOP" -> lyricView.stop()
        }
        // If the process is killed, the system does not recreate the service until the next
        // explicit start.
        return START_NOT_STICKY
    }

    /** 只改 intent 里带了的字段，其余沿用当前样式 */
    private fun styleFrom(i: Intent, cur: LyricView.Style) = cur.copy(
        textColor = i.getIntExtra("text_color", cur.textColor),
        strokeColor = i.getIntExtra("stroke_color", cur.strokeColor),
        glowColor = i.getIntExtra("glow_color", cur.glowColor),
        fontPx = i.getFloatExtra("font_px", cur.fontPx),
        spacing = i.getFloatExtra("spacing", cur.spacing),
        glowEnabled = i.getBooleanExtra("glow_enabled", cur.glowEnabled),
        showFading = i.getBooleanExtra("show_fading", cur.showFading),
        mode = i.getStringExtra("mode") ?: cur.mode
    )

    override fun onDestroy() {
        // Pairs with the addView in onCreate, so the window goes away with the service.
        windowManager.removeView(lyricView)
        super.onDestroy()
    }
}
