package cn.evmeza.logpark.utils

import android.content.Context
import android.util.Log
import com.lazy.library.logging.Builder
import com.lazy.library.logging.Logcat

/**
 * Logcat 日志组件初始化入口：初始化失败只记录到 logcat，不影响应用启动。
 */
object LogcatCompat {
    fun initialize(context: Context, builder: Builder) {
        try {
            Logcat.initialize(context, builder)
        } catch (e: Exception) {
            Log.e("LogcatCompat", "Logcat初始化失败: ${e.message}", e)
        }
    }
}
