/*
 * Serves as the control screen for the floating lyric overlay. It checks the draw-over-apps and
 * notification-listener permissions, and it starts or stops LyricOverlayService. It also sends the
 * service lyrics through SET_LRC intents and colors or text effects through SET_STYLE intents,
 * always through launchLyricService. Settings come from the default SharedPreferences when the
 * screen is built, and only the save button writes them back. The preset map lives in the
 * spinner's tag, so setupPresetSpinner has to run before applyStyle can find it.
 */
package com.solvinex.overlay

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.solvinex.overlay.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * 主界面（萌化版）：
 *  - 权限引导（悬浮窗 + 通知监听）
 *  - 状态提示
 *  - 开启/关闭悬浮歌词开关
 *  - 手动粘贴歌词面板 ✨
 *  - 6 套预设风格秒变 🎨
 *  - 自定义字效面板（字号 / 字距 / 发光 / 残影）💫
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Held only in memory and never read back from the service, so a new activity instance starts
     * with it false whatever the service is doing.
     */
    private var overlayOn = false
    private val scope = CoroutineScope(Dispatchers.Main)

    /** 悬浮窗权限回调：返回后刷新权限状态 */
    private val overlayPermLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { refreshPermState() }

    /**
     * The two setup calls run before any click listener is attached, so the spinner tag and the
     * restored control values exist before a button can read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupPresetSpinner()
        setupCustomControls()

        binding.btnOverlayPerm.setOnClickListener { goOverlayPerm() }
        binding.btnListenPerm.setOnClickListener { goListenPerm() }
        binding.btnToggle.setOnClickListener { toggleOverlay() }
        binding.btnApplyStyle.setOnClickListener { applyStyle() }
        binding.btnApplyLrc.setOnClickListener { applyManualLrc() }
        binding.btnTest.setOnClickListener { showDemoLrc() }
    }

    /**
     * Refreshing here catches the return from the notification-listener settings screen, which is
     * opened with plain startActivity and reports no result.
     */
    override fun onResume() {
        super.onResume()
        refreshPermState()
    }

    private fun refreshPermState() {
        val hasOverlay = Settings.canDrawOverlays(this)
        binding.btnOverlayPerm.text =
            if (hasOverlay) "✓ 悬浮窗权限已授予" else "① 授予悬浮窗权限"
        // Once granted, the overlay button is disabled, while the listener button stays enabled in
        // both states and only its text changes.
        binding.btnOverlayPerm.isEnabled = !hasOverlay

        val hasListen = isListenEnabled()
        binding.btnListenPerm.text =
            if (hasListen) "✓ 通知监听已授权" else "② 授予通知监听权限（自动抓歌）"
    }

    // 权限跳转
    private fun goOverlayPerm() {
        if (!Settings.canDrawOverlays(this)) {
            // The "package:" URI points the system settings screen at this app's own entry instead
            // of the full app list.
            val i = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            overlayPermLauncher.launch(i)
        }
    }

    private fun goListenPerm() {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    private fun isListenEnabled(): Boolean {
        // The secure setting is one string of enabled listener components, and null means none are
        // enabled. The contains check is a substring match, so any entry holding the package name
        // counts as enabled.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: return false
        return flat.contains(packageName)
    }

    // ===================== 核心开关 =====================

    private fun toggleOverlay() {
        // Without the permission nothing changes: the flag, the texts and the service all stay as
        // they were, and the user is sent to the grant screen.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show()
            goOverlayPerm(); return
        }
        if (overlayOn) {
            // The flag flips only after the stop or start request is made, and the button text
            // always names the opposite action.
            stopService(Intent(this, LyricOverlayService::class.java))
            overlayOn = false
            binding.btnToggle.text = "开启悬浮歌词"
            binding.statusText.text = "已关闭悬浮歌词"
            Toast.makeText(this, "悬浮歌词已关闭", Toast.LENGTH_SHORT).show()
        } else {
            // 统一走前台服务启动
            launchLyricService(Intent(this, LyricOverlayService::class.java))
            overlayOn = true
            binding.btnToggle.text = "关闭悬浮歌词"
            binding.statusText.text = "请去网易云播放歌曲，或点「试看演示」"
            Toast.makeText(this, "悬浮歌词已开启", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 统一的「启动歌词服务」工具：用 startForegroundService 启动。
     */
    private fun launchLyricService(i: Intent) {
        // Every service command goes through here, including SET_LRC and SET_STYLE sent while the
        // overlay is off, so each of them starts the service if it is not already running.
        startForegroundService(i)
    }

    // ===================== 试看 / 手动歌词 =====================

    companion object {
        /** 内置的演示歌词 */
        const val DEMO_LRC = "[00:00.30]我在等待 黑夜的尽头\n" +
            "[00:03.00]无人知晓 的黎明\n" +
            "[00:05.60]那些话语 沉入深海里\n" +
            "[00:08.20]只留下 模糊的回音\n" +
            "[00:11.00]风 穿过空荡的走廊\n" +
            "[00:13.80]带走 未说完的诺言\n" +
            "[00:16.60]而你 始终没有回头\n" +
            "[00:19.40]像一列 离去的列车\n" +
            "[00:22.60]我记住每一次 心跳\n" +
            "[00:25.60]像潮汐 拍打石岸\n" +
            "[00:28.40]就算世界 从此静默\n" +
            "[00:31.40]也听见 你的名字\n" +
            "[00:34.60]燃烧吧 我最后的歌\n" +
            "[00:38.20]在坠落的 那一瞬间\n" +
            "[00:41.40]让遗憾 开出花来\n" +
            "[00:44.80]然后 随风飘散"
    }

    /**
     * Like toggleOverlay it refuses to start the service without the overlay permission. It does
     * not set overlayOn, even though sending the intent can start the service.
     */
    private fun showDemoLrc() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show()
            goOverlayPerm(); return
        }

        val i = Intent(this, LyricOverlayService::class.java).apply {
            action = "com.solvinex.overlay.SET_LRC"
            putExtra("lrc", DEMO_LRC)
        }
        launchLyricService(i)
        Toast.makeText(this, "已投放演示歌词", Toast.LENGTH_SHORT).show()
    }

    private fun applyManualLrc() {
        // Trimming first means whitespace-only input is treated as empty and nothing is sent.
        val lrc = binding.editLrc.text.toString().trim()
        if (lrc.isEmpty()) { Toast.makeText(this, "请先粘贴歌词", Toast.LENGTH_SHORT).show(); return }

        val i = Intent(this, LyricOverlayService::class.java).apply {
            action = "com.solvinex.overlay.SET_LRC"
            putExtra("lrc", lrc)
        }
        launchLyricService(i)
        Toast.makeText(this, "已应用歌词", Toast.LENGTH_SHORT).show()
    }

    // ===================== 萌化预设风格 =====================

    /**
     * 预设风格 Map 存进 spinner 的 tag，applyStyle 时从 tag 取回。
     */
    private fun setupPresetSpinner() {
        // mapOf keeps insertion order, so the spinner lists the presets in the order written here
        // and index 0 is "通用".
        val presets = mapOf(
            "通用" to LyricView.Style(0xFFFFFF, 0xD8A523, 0xD8A523),
            "心碎" to LyricView.Style(0xB223CB, 0x591267, 0xB223CB),
            "指令" to LyricView.Style(0x00FFFF, 0x00AAFF, 0x00AAFF),
            "殷红" to LyricView.Style(0xFF0015, 0x9D0A0A, 0xFF0008),
            "噤默" to LyricView.Style(0xFFFFFF, 0x000000, 0x000000),
            "首脑" to LyricView.Style(0x000000, 0xFFD501, 0xFFB507)
        )
        val names = presets.keys.toList()
        binding.spinnerPreset.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)

        // 把 presets 引用绑到视图的 tag 上，applyStyle 方便取回
        binding.spinnerPreset.tag = presets

        // 记得上次的选择；没有记录时选第一项
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lastPreset = prefs.getString("preset_name", null)
        // indexOf gives -1 when the saved name is no longer a key. The check below then leaves the
        // spinner at its default first item.
        val idx = if (lastPreset != null) names.indexOf(lastPreset) else 0
        if (idx >= 0) binding.spinnerPreset.setSelection(idx)
    }

    private fun setupCustomControls() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // 恢复上次状态
        val savedFont: Int    = prefs.getInt("font_progress", 26)
        // Spacing has no offset, so its label shows the progress value itself.
        val savedSpacing: Int = prefs.getInt("spacing_progress", 8)
        val savedGlow: Boolean    = prefs.getBoolean("glow_enabled", false)
        val savedFading: Boolean  = prefs.getBoolean("fading_enabled", false)

        binding.seekFont.progress = savedFont
        binding.lblFont.text = (20 + savedFont).toString()
        binding.seekFont.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { binding.lblFont.text = (20 + progress).toString() }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        binding.seekSpacing.progress = savedSpacing
        binding.lblSpacing.text = savedSpacing.toString()
        binding.seekSpacing.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { binding.lblSpacing.text = progress.toString() }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // glow / fading 开关：写入只在“保存设置”按钮
        binding.chkGlow.isChecked = savedGlow
        // These checkboxes get no listeners. Their states are only read when btnApplyCustom or
        // btnSaveSettings is tapped.
        binding.chkFading.isChecked = savedFading
        binding.btnApplyCustom.setOnClickListener { applyCustomStyle() }

        // 恢复上次译词开关状态；切换时只提示，写入在“保存设置”按钮
        binding.chkTrans.isChecked = prefs.getBoolean("trans_only", false)
        // The listener is attached after isChecked is restored, so restoring the saved value does
        // not raise the toast.
        binding.chkTrans.setOnCheckedChangeListener { _, checked ->
            val msg = if (checked) "已开启译词优先（记得点保存设置）" else "已关闭译词优先（记得点保存设置）"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        binding.btnSaveSettings.setOnClickListener { saveSettings() }
    }

    // 保存设置
    private fun saveSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // If nothing is selected, the name falls back to "通用", the first preset.
        val presetName = (binding.spinnerPreset.selectedItem as? String) ?: "通用"
        prefs.edit()
            .putInt("font_progress", binding.seekFont.progress)
            .putInt("spacing_progress", binding.seekSpacing.progress)
            .putBoolean("glow_enabled", binding.chkGlow.isChecked)
            .putBoolean("fading_enabled", binding.chkFading.isChecked)
            .putBoolean("trans_only", binding.chkTrans.isChecked)
            .putString("preset_name", presetName)
            .apply()
        // The toast repeats the same 20 + progress rule as the font label, so it shows the size
        // the user sees on screen.
        val fontPx = 20 + binding.seekFont.progress
        val spacing = binding.seekSpacing.progress
        val glowText = if (binding.chkGlow.isChecked) "发光开" else "发光关"
        val fadeText = if (binding.chkFading.isChecked) "残影开" else "残影关"
        Toast.makeText(this, "设置已保存：字号$fontPx、字距$spacing、$glowText、$fadeText、预设[$presetName]", Toast.LENGTH_SHORT).show()
    }

    private fun applyCustomStyle() {
        // Colors come from Style's default constructor and not from the spinner's selected preset.
        // Applying custom effects therefore sends those defaults together with the size, spacing
        // and toggles.
        val style  = LyricView.Style()
        val fontPx = (20 + binding.seekFont.progress).toFloat()
        val spacing = binding.seekSpacing.progress.toFloat()
        val i = Intent(this, LyricOverlayService::class.java).apply {
            action = "com.solvinex.overlay.SET_STYLE"
            putExtra("font_px", fontPx)
            putExtra("spacing", spacing)
            putExtra("glow_enabled", binding.chkGlow.isChecked)
            putExtra("show_fading", binding.chkFading.isChecked)
            putExtra("text_color", style.textColor)
            putExtra("stroke_color", style.strokeColor)
            putExtra("glow_color", style.glowColor)
            // The mode extra is fixed here, and applyStyle sends no mode.
            putExtra("mode", "chinese")
        }
        launchLyricService(i)
        Toast.makeText(this, "已应用字效：字号${fontPx.toInt()}", Toast.LENGTH_SHORT).show()
    }

    private fun applyStyle() {
        // 从 spinner 的 tag 里取预设 Map
        val presets = binding.spinnerPreset.tag as? Map<String, LyricView.Style> ?: return
        val name = binding.spinnerPreset.selectedItem as? String ?: return
        val style = presets[name] ?: return

        // Only the three color extras are sent, with no font, spacing, glow or fading values.
        val i = Intent(this, LyricOverlayService::class.java).apply {
            action = "com.solvinex.overlay.SET_STYLE"
            putExtra("text_color", style.textColor)
            putExtra("stroke_color", style.strokeColor)
            putExtra("glow_color", style.glowColor)
        }
        launchLyricService(i)
        Toast.makeText(this, "已应用样式：$name", Toast.LENGTH_SHORT).show()
    }
}
