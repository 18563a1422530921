/*
 * Watches notifications from the two cloud music packages and drives LyricOverlayService with
 * lyrics and playback commands. For the song title, artist and song id, it prefers the active
 * media session's metadata and falls back to the notification's extras. Each posted notification
 * is reduced to a song key. If the key matches lastSongKey, only the current state and
 * extrapolated position are forwarded through sendControl. Otherwise the previous fetchJob is
 * cancelled and a new one fetches lyrics, sends SET_LRC and then, if not playing, a control
 * intent. A removed notification sends STOP and clears lastSongKey, and onDestroy cancels the
 * scope.
 */
package com.solvinex.overlay

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 监听网易云音乐通知，提取歌曲标题/艺人，抓取歌词并上屏。
 * 同一首歌的通知更新只同步播放状态和位置，切歌时才重新抓词。
 */
class NeteaseListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed lyric fetch from cancelling the scope for later songs, and
     * the IO dispatcher keeps the blocking fetch off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** 当前这首歌的抓词任务；切歌时取消，免得上一首较慢的结果最后上屏 */
    private var fetchJob: Job? = null
    /** 记录上一首歌的 key，用于区分"切歌"与"同歌播放状态变化" */
    private var lastSongKey: String? = null

    companion object {
        /**
         * Sent as the lyric text when both the song-id lookup and the text search return null, so
         * the overlay still gets a single line at time zero.
         */
        private const val NO_LYRIC_LRC = "[00:00.00]这首歌暂无歌词"
        /** 网易云音乐包名 */
        private const val CLOUDMUSIC_PKG = "com.netease.cloudmusic"
        /** 网易云音乐另一包名 */
        private const val CLOUDMUSIC_LEGACY_PKG = "com.cloudmusic"
    }

    /** 判断通知监听是否已被用户在系统设置开启 */
    fun isEnabled(): Boolean {
        // The setting holds the enabled listener components as one string, and a null value means
        // no listener is enabled at all.
        val flat = Settings.Secure.getString(
            contentResolver,
            "enabled_notification_listeners"
        ) ?: return false
        // This is a plain substring test on the package name, so any enabled component whose
        // string contains it counts.
        return flat.contains(packageName)
    }

    /**
     * 从 MediaSessionManager 的活动会话中找出网易云音乐的 MediaController。
     */
    private fun currentMediaController(): MediaController? = try {
        val msm = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        val listener = ComponentName(this, NeteaseListener::class.java)
        // Only the first active session from either package is used, and getActiveSessions throws
        // if this listener is not enabled, which the catch turns into null.
        msm.getActiveSessions(listener).firstOrNull {
            it.packageName == CLOUDMUSIC_PKG || it.packageName == CLOUDMUSIC_LEGACY_PKG
        }
    } catch (t: Throwable) {
        Log.w("LYRIC_NL", "读 MediaController 失败: $t"); null
    }

    /** 读当前媒体会话的播放状态，读不到时返回 STATE_NONE */
    private fun playbackState(): Int = try {
        // sendControl turns STATE_NONE, an unreadable state, into STOP.
        currentMediaController()?.playbackState?.state ?: PlaybackState.STATE_NONE
    } catch (t: Throwable) {
        Log.w("LYRIC_NL", "读 playbackState 失败: $t"); PlaybackState.STATE_NONE
    }

    /** 从 MediaController 读当前精确毫秒播放位置 */
    fun currentPositionMs(): Long = try {
        val controller = currentMediaController()
        val state = controller?.playbackState
        if (state != null) {
            var pos = state.position
            // 播放中按上次更新后流逝的时间补算位置
            if (state.playbackSpeed > 0f && state.lastPositionUpdateTime > 0) {
                // Clamping at zero keeps a lastPositionUpdateTime that lies ahead of the clock
                // from moving the position backwards.
                val elapsed = (SystemClock.elapsedRealtime() - state.lastPositionUpdateTime).coerceAtLeast(0L)
                // Example: position 10000 reported 1500 ms ago at speed 1.0 gives 11500. A paused
                // session has speed 0 and keeps its reported position.
                pos += (elapsed * state.playbackSpeed.toDouble()).toLong()
            }
            pos
        } else 0L
    } catch (t: Throwable) {
        Log.w("LYRIC_NL", "读播放位置失败: $t"); 0L
    }

    /**
     * 从 MediaController 直接读歌曲标题/艺人/歌曲ID（比通知内容更可靠）。
     * 返回 Triple(title, artist, mediaId)，mediaId 作为网易云音乐的 songId。
     */
    private fun readAuthoritativeMeta(): Triple<String?, String?, Long?> = try {
        val mc = currentMediaController()
        if (mc == null) {
            Triple(null, null, null)
        } else {
            val md = mc.metadata
            val title = md?.getText(android.media.MediaMetadata.METADATA_KEY_TITLE)
                ?.toString()?.trim()
            val artist = md?.getText(android.media.MediaMetadata.METADATA_KEY_ARTIST)
                ?.toString()?.trim()
            // 歌曲ID以字符串形式存放在 MediaId 中
            val songId = md?.getString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID)
                ?.trim()
                ?.toLongOrNull()
            // Blank strings are turned into null so the caller keeps the notification's own title
            // or text instead.
            Triple(title?.takeIf { it.isNotEmpty() }, artist?.takeIf { it.isNotEmpty() }, songId)
        }
    } catch (t: Throwable) {
        Log.w("LYRIC_NL", "读权威元数据失败: $t"); Triple(null, null, null)
    }

    /** 通用：向歌词服务发送控制指令（播放/暂停/停止） */
    fun sendControl(state: Int, positionMs: Long = 0L) {
        val intent = Intent(this, LyricOverlayService::class.java)
        intent.action = when (state) {
            // Every other state, such as buffering or skipping, falls through to PLAY.
            PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED -> "com.solvinex.overlay.STOP"
            PlaybackState.STATE_PAUSED -> "com.solvinex.overlay.PAUSE"
            else -> "com.solvinex.overlay.PLAY"
        }
        // A zero position is left out entirely, so the overlay receives no position extra rather
        // than a zero.
        if (positionMs > 0L) {
            intent.putExtra("position_ms", positionMs)
        }
        startForegroundService(intent)
    }

    override fun onDestroy() {
        // 服务销毁时取消未完成的抓词，免得销毁后还启动歌词服务
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        // A null notification or package name is ignored.
        val pkg = sbn?.packageName ?: return
        if (pkg != CLOUDMUSIC_PKG && pkg != CLOUDMUSIC_LEGACY_PKG) return

        // 通知消失时停止歌词显示
        Log.i("LYRIC_NL", "网易云通知被移除 → 停止歌词")
        val intent = Intent(this, LyricOverlayService::class.java)
        intent.action = "com.solvinex.overlay.STOP"
        lastSongKey = null// 重置上一首记录，下次播放视为新歌
        startForegroundService(intent)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        val pkg = sbn.packageName ?: return
        if (pkg != CLOUDMUSIC_PKG && pkg != CLOUDMUSIC_LEGACY_PKG) return

        val n = sbn.notification
        // 歌曲名取 android.title；艺人取 android.text
        var title = n.extras
            ?.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val artist: String
        val category = n.category

        var text = n.extras
            ?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()

        Log.i("LYRIC_NL", "收到网易云通知 category=$category catText=${category ?: "null"} title='$title' text='$text'")

        // The check is true when the category is transport or the extras carry a media session
        // token. A non-media notification is skipped only if its title is blank, so one with a
        // title still goes on.
        val isMusicLike = category == android.app.Notification.CATEGORY_TRANSPORT
            || (n.extras?.containsKey(android.app.Notification.EXTRA_MEDIA_SESSION) == true)
        if (!isMusicLike && title.isBlank()) {
            Log.i("LYRIC_NL", "非歌曲通知(category=${n.category} title='$title'), 跳过")
            return
        }

        // 优先用权威元数据覆盖：songId 用于精确取词，title/artist 字段用于兜底
        val (authTitle, authArtist, songId) = readAuthoritativeMeta()
        // Session metadata wins over the notification title whenever it is non-blank.
        if (authTitle != null) title = authTitle

        // 标题为空则不处理
        if (title.isBlank()) return

        if (authArtist != null) text = authArtist
        artist = text
        Log.i("LYRIC_NL", "权威元数据 authTitle='$authTitle' authArtist='$authArtist' songId=$songId | 采用 title='$title' artist='$artist'")

        var song = title
        var singer = artist
        // 兼容格式 "歌名 - 歌手"：仅当权威元数据缺失艺人时兜底拆
        if (authArtist == null && text.contains(" - ")) {
            val parts = text.split(" - ", limit = 2)
            song = parts[0].trim()
            singer = parts[1].trim()
        }

        // Two notifications with equal song and singer strings count as the same song, even if
        // their song ids differ.
        val songKey = "$song - $singer"

        // 当前真实播放状态 + 精确位置（同一首歌时不重抓歌词）
        val state = playbackState()
        // A new song starts from position 0, and only a repeat of the current song reads the live
        // position.
        val posMs = if (songKey == lastSongKey) currentPositionMs() else 0L

        // 同一首歌的状态变化（暂停/播放/拖动进度条）→ 不重抓歌词，同步状态+精确位置
        if (songKey == lastSongKey) {
            Log.i("LYRIC_NL", "同歌通知更新 state=$state pos=$posMs → 同步播放状态")
            when (state) {
                PlaybackState.STATE_PLAYING ->
                    sendControl(PlaybackState.STATE_PLAYING, posMs)
                else -> sendControl(state, posMs)
            }
            return
        }

        // 歌曲真的变了才重新抓词（切歌）
        lastSongKey = songKey
        // Cancelling keeps a slower fetch for the previous song from delivering its lyrics after
        // this one.
        fetchJob?.cancel()
        fetchJob = scope.launch {
            Log.i("LYRIC_NL", "开始抓歌词: song='$song' artist='$singer'")
            val sp = PreferenceManager.getDefaultSharedPreferences(this@NeteaseListener)
            val transOnly = sp.getBoolean("trans_only", false)
            Log.i("LYRIC_NL", "译词优先 transOnly=$transOnly")

            // 优先用 songId 精确取词；取不到或无 songId 时走文本搜索
            var lrc: String? = null
            // A missing or non-positive id skips the exact lookup, and a null result from it falls
            // through to the search below.
            if (songId != null && songId > 0) {
                lrc = LyricFetcher.fetchBySongId(songId, transOnly)
                Log.i("LYRIC_NL", "用 songId=$songId 精确取词, len=${lrc?.length ?: 0}")
            }
            if (lrc == null) {
                lrc = LyricFetcher.fetch(song, singer, transOnly)
                Log.i("LYRIC_NL", "搜索匹配取词结果 len=${lrc?.length ?: 0} 前80字=${lrc?.take(80)}")
            }
            // 取词期间播放位置可能已变化，重新读一次再上屏+跳转
            val curPos = currentPositionMs()
            val intent = Intent(this@NeteaseListener, LyricOverlayService::class.java)
            intent.action = "com.solvinex.overlay.SET_LRC"
            intent.putExtra("lrc", lrc ?: NO_LYRIC_LRC)
            if (curPos > 0L) {
                intent.putExtra("position_ms", curPos)
            }
            startForegroundService(intent)

            // 非播放状态时同步播放状态
            if (state != PlaybackState.STATE_PLAYING) {
                sendControl(state, curPos)
            }
        }
    }
}
