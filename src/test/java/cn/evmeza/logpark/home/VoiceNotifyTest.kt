/*
 * Covers spoken broadcasts and notifications from the home page bridge, plus the voice test
 * screen. ShadowTextToSpeech records what the app speaks. engineReady fires the init listener of
 * the latest TextToSpeech instance with SUCCESS, the point from which speech is expected. The
 * bridge drops text that arrives before init, while the test screen holds it and speaks it once
 * init succeeds.
 */
package cn.evmeza.logpark.home

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.NotificationHelper
import cn.evmeza.logpark.utils.VoiceBroadcastTestActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceNotifyTest {

    /** The engine reports back as a device's TTS service would. */
    private fun engineReady(): ShadowTextToSpeech =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    @Test
    fun broadcastSpeaksThroughSystemTts() {
        val home = HomeHarness.launchHome()
        val bridge = HomeHarness.bridge(home)
        // Takes the engine the home page created at launch, before it has reported back.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        bridge.broadcast("未就绪")
        // Idling runs anything the bridge posted to the main looper before the check.
        ShadowLooper.idleMainLooper()
        assertNull(tts.lastSpokenText)

        engineReady()
        bridge.broadcast("请缴费10元")
        ShadowLooper.idleMainLooper()
        assertEquals("请缴费10元", tts.lastSpokenText)
        assertEquals(Locale.CHINESE, tts.currentLanguage)
        // QUEUE_FLUSH means a new broadcast replaces any speech still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        bridge.broadcast("")
        ShadowLooper.idleMainLooper()
        // Only one entry is recorded. The text sent before init was dropped rather than replayed,
        // and the empty string was never spoken.
        assertEquals(listOf("请缴费10元"), tts.spokenTextList)
    }

    @Test
    fun voiceTestScreenSpeaksTypedText() {
        val activity = Robolectric.buildActivity(VoiceBroadcastTestActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.et_input_text)
        val button = activity.findViewById<Button>(R.id.btn_test_tts)
        val status = activity.findViewById<TextView>(R.id.tv_status)

        // Tapped before the engine is ready: spoken once it reports back.
        input.setText("测试播报")
        button.performClick()
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        val tts = engineReady()
        assertEquals("测试播报", tts.lastSpokenText)
        // Tapping also requested RECORD_AUDIO.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The denial is fed back directly with request code 1001, and the status shows the
        // permission message.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.voice_not_ready_permission), status.text.toString())

        input.setText("   ")
        button.performClick()
        // Input that is only whitespace counts as empty and gets a toast instead of speech.
        assertEquals(activity.getString(R.string.input_broadcast_text), ShadowToast.getTextOfLatestToast())

        // The microphone denied: speech needs none and goes on.
        input.setText("再次播报")
        button.performClick()
        assertEquals("再次播报", tts.lastSpokenText)
        assertEquals(activity.getString(R.string.broadcast_test_complete, "再次播报"), status.text.toString())
    }

    @Test
    fun showNotificationPostsOnStartChannel() {
        val home = HomeHarness.launchHome()
        val manager = home.getSystemService(NotificationManager::class.java)
        // The notification channel already exists right after launch.
        assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID))

        val bridge = HomeHarness.bridge(home)
        bridge.showNotification("车辆A入场")
        bridge.showNotification("车辆B入场")
        // one notification per message, none replaces another
        val posted = shadowOf(manager).allNotifications
        assertEquals(2, posted.size)
        // Compared as sets so posting order does not matter. Two entries mean the second message
        // did not replace the first.
        assertEquals(listOf("车辆A入场", "车辆B入场").toSet(), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
        posted.forEach { assertEquals(NotificationHelper.CHANNEL_ID, it.channelId) }
    }
}
