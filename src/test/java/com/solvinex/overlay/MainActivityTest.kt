/*
 * Drives MainActivity as a user would under Robolectric and checks what it shows and what it
 * starts. Each test launches the activity through AppHost and taps or sets views reached through
 * the layout's binding. It then reads back labels, toasts and recorded activity starts, or, after
 * host.deliver runs the recorded service starts, the overlay windows and the LyricView style.
 * Permission state is faked through ShadowSettings or the secure settings table, and
 * pause().resume() makes the activity read it again.
 */
package com.solvinex.overlay

import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.solvinex.overlay.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    /**
     * Binds the first child of the content frame, which is the root of the inflated layout, so the
     * tests touch the very views the activity holds.
     */
    private fun screen(controller: ActivityController<MainActivity>): ActivityMainBinding =
        ActivityMainBinding.bind(controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    @Test
    fun job1_opensAndShowsOverlayPermission() {
        val controller = host.launch()
        val ui = screen(controller)
        val views: List<View> = listOf(ui.btnToggle, ui.btnTest, ui.btnOverlayPerm, ui.btnListenPerm, ui.btnSaveSettings,
            ui.btnApplyStyle, ui.btnApplyLrc, ui.btnApplyCustom, ui.editLrc, ui.statusText, ui.titleText, ui.lblFont,
            ui.lblSpacing, ui.seekFont, ui.seekSpacing, ui.chkGlow, ui.chkFading, ui.chkTrans, ui.spinnerPreset)
        // Nineteen distinct views means each binding field resolved to a view of its own.
        assertEquals(19, views.toSet().size)
        assertEquals("① 授予悬浮窗权限", ui.btnOverlayPerm.text.toString())
        assertTrue(ui.btnOverlayPerm.isEnabled)

        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals("✓ 悬浮窗权限已授予", ui.btnOverlayPerm.text.toString())
        assertFalse(ui.btnOverlayPerm.isEnabled)
    }

    @Test
    fun job2_job3_permissionButtonsOpenTheirSettings() {
        val controller = host.launch()
        val ui = screen(controller)
        val recorder = shadowOf(controller.get())

        ui.btnOverlayPerm.performClick()
        // The overlay screen is opened for a result and aimed at this app by its package URI,
        // while the listener settings screen below is opened with a plain start.
        val overlay = recorder.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals(Uri.parse("package:com.solvinex.overlay"), overlay.data)

        ui.btnListenPerm.performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, recorder.nextStartedActivity.action)
        assertEquals("② 授予通知监听权限（自动抓歌）", ui.btnListenPerm.text.toString())
        // The activity reads NeteaseListener's flattened component name in this setting as
        // notification access granted once it resumes.
        Settings.Secure.putString(controller.get().contentResolver, "enabled_notification_listeners",
            "com.solvinex.overlay/com.solvinex.overlay.NeteaseListener")
        controller.pause().resume()
        assertEquals("✓ 通知监听已授权", ui.btnListenPerm.text.toString())
    }

    @Test
    fun job4_toggleStartsAndStopsTheOverlay() {
        val controller = host.launch()
        val ui = screen(controller)
        ui.btnToggle.performClick()
        // Without the overlay permission, the toggle starts no service; instead it shows a toast
        // and sends the user to the permission screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(controller.get()).nextStartedActivityForResult.intent.action)

        ShadowSettings.setCanDrawOverlays(true)
        ui.btnToggle.performClick()
        // Robolectric only records the start; deliver creates the service, whose onCreate adds the
        // overlay window.
        host.deliver()
        assertEquals(1, host.overlayWindows().size)
        assertEquals("关闭悬浮歌词", ui.btnToggle.text.toString())

        ui.btnToggle.performClick()
        // The second click records a stop, which deliver turns into destroy, and that removes the
        // window.
        host.deliver()
        assertEquals(0, host.overlayWindows().size)
        assertEquals("已关闭悬浮歌词", ui.statusText.text.toString())
    }

    @Test
    fun job5_demoPlaysInTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        screen(host.launch()).btnTest.performClick()
        host.deliver()
        host.play(4500)
        assertEquals("无人知晓 的黎明", host.shownText(host.overlay()))
    }

    @Test
    fun job6_manualLyricsPlayAndEmptyTextIsRefused() {
        ShadowSettings.setCanDrawOverlays(true)
        val ui = screen(host.launch())
        // Whitespace-only text counts as empty, so no service start is recorded.
        ui.editLrc.setText("   ")
        ui.btnApplyLrc.performClick()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        assertEquals("请先粘贴歌词", ShadowToast.getTextOfLatestToast())

        ui.editLrc.setText("[00:00.50]手写的第一行\n[00:02.00]手写的第二行")
        ui.btnApplyLrc.performClick()
        host.deliver()
        // The line tagged 0.5 s is whole at 1.5 s, and the line tagged 2.0 s is whole at 3.0 s.
        host.play(1500)
        assertEquals("手写的第一行", host.shownText(host.overlay()))
        host.play(1500)
        assertEquals("手写的第二行", host.shownText(host.overlay()))
    }

    @Test
    fun job7_job8_presetAndCustomEffectsReachTheStyle() {
        ShadowSettings.setCanDrawOverlays(true)
        val ui = screen(host.launch())
        assertEquals(6, ui.spinnerPreset.adapter.count)
        // Preset index 3 sets these three colors and 46 px.
        ui.spinnerPreset.setSelection(3)
        ui.btnApplyStyle.performClick()
        host.deliver()
        val preset = host.overlay().style
        assertEquals(listOf(0xFF0015, 0x9D0A0A, 0xFF0008), listOf(preset.textColor, preset.strokeColor, preset.glowColor))
        assertEquals(46f, preset.fontPx)

        ui.seekFont.progress = 30
        // The font label reads the progress plus 20, here 30 becoming 50, and the style gets the
        // same 50 px; spacing is used as it stands.
        assertEquals("50", ui.lblFont.text.toString())
        ui.seekSpacing.progress = 12
        assertEquals("12", ui.lblSpacing.text.toString())
        ui.chkGlow.isChecked = true
        ui.chkFading.isChecked = true
        ui.btnApplyCustom.performClick()
        host.deliver()
        // Every field not set here is expected at Style's default, so the preset colors applied
        // above do not carry over.
        assertEquals(LyricView.Style(fontPx = 50f, spacing = 12f, glowEnabled = true, showFading = true), host.overlay().style)
    }

    @Test
    fun job9_savedSettingsComeBack() {
        val ui = screen(host.launch())
        ui.seekFont.progress = 40
        ui.seekSpacing.progress = 3
        ui.chkGlow.isChecked = true
        ui.chkTrans.isChecked = true
        ui.spinnerPreset.setSelection(5)
        ui.btnSaveSettings.performClick()

        // A second launch is a new activity instance, so these values come from what
        // btnSaveSettings stored: progress 40 shows as 60, and index 5 is 首脑.
        val again = screen(host.launch())
        assertEquals(listOf(40, 3), listOf(again.seekFont.progress, again.seekSpacing.progress))
        assertEquals("60", again.lblFont.text.toString())
        assertEquals(listOf(true, false, true), listOf(again.chkGlow.isChecked, again.chkFading.isChecked, again.chkTrans.isChecked))
        assertEquals("首脑", again.spinnerPreset.selectedItem)
    }
}
