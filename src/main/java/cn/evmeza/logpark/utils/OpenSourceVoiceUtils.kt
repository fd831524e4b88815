package cn.evmeza.logpark.utils

import android.content.Context

/**
 * 开源语音组件：CoreApplication 在隐私同意后创建实例；语音播报实际走系统 TTS。
 */
class OpenSourceVoiceUtils(private val context: Context)
