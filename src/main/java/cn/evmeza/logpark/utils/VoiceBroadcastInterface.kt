package cn.evmeza.logpark.utils

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 语音播报接口类
 */
class VoiceBroadcastInterface(private val context: Context) {
    private var systemTTS: TextToSpeech? = null
    private var isInitialized = false
    /** Text asked for before the engine was ready; the init callback speaks it. */
    private var pendingText: String? = null

    companion object {
        private const val TAG = "VoiceBroadcastInterface"
    }

    fun initialize() {
        try {
            // The listener fires later, not inside this call, so isInitialized stays false right
            // after initialize() returns and is set only once the engine reports back. An earlier
            // engine is shut down first, so only one stays bound.
            systemTTS?.shutdown()
            systemTTS = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Marked ready even if the Chinese language is unavailable; speech then goes
                    // on in the engine's default language.
                    isInitialized = true
                    // 设置中文语言
                    val result = systemTTS?.setLanguage(Locale.CHINESE)
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.w(TAG, "中文语言包不支持，使用默认语言")
                    }
                    // 设置音频属性为扬声器模式
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    systemTTS?.setAudioAttributes(audioAttributes)
                    Log.d(TAG, "系统TTS初始化成功(扬声器+中文)")
                    pendingText?.let { pendingText = null; broadcast(it) }
                } else {
                    isInitialized = false
                    Log.e(TAG, "系统TTS初始化失败，状态: $status")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "TTS初始化异常", e)
            isInitialized = false
        }
    }

    /**
     * 播报文本内容
     * @param text 要播报的文本
     */
    fun broadcast(text: String) {
        if (!isInitialized) {
            Log.w(TAG, "TTS未初始化，尝试重新初始化")
            // Not waited for: the engine reports back on this thread, and then speaks the text.
            pendingText = text
            initialize()
            return
        }
        
        try {
            if (isInitialized && systemTTS != null) {
                val utteranceId = "broadcast_tts"
                // QUEUE_FLUSH drops anything still queued or playing, so only the newest text is
                // heard. Every call reuses the same utterance id.
                systemTTS?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                // speak() only queues the text, and its return code is not checked, so this log
                // does not confirm playback.
                Log.i(TAG, "语音播报成功: $text")
            } else {
                Log.e(TAG, "TTS未就绪，无法播报")
            }
        } catch (e: Exception) {
            Log.e(TAG, "语音播报失败", e)
        }
    }

    /**
     * 检查TTS是否可用
     */
    fun isAvailable(): Boolean {
        return isInitialized && systemTTS != null
    }

    /**
     * 释放TTS资源
     */
    fun release() {
        try {
            systemTTS?.shutdown()
            // After release, broadcast() sees isInitialized false and builds a new engine instead
            // of failing.
            systemTTS = null
            isInitialized = false
            Log.d(TAG, "TTS资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放TTS资源失败", e)
        }
    }
}
