package cn.evmeza.logpark.utils

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用日志：每条日志同时输出到 logcat，并写入日志目录下按天分的 app_yyyyMMdd.log 文件。
 * 文件写入经缓冲，flushLogs() 时落盘；未 init 前只输出到 logcat。
 */
object AppLogger {
    private val lock = Any()

    // HomeActivity 通过反射读取此字段判断是否已初始化，勿改名
    @Volatile
    private var isInitialized = false
    private var logDir: File? = null
    private var logFile: File? = null
    private var writer: BufferedWriter? = null
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context, dir: File? = null) {
        synchronized(lock) {
            closeWriter()
            logDir = (dir ?: File(context.filesDir, "logs")).apply { mkdirs() }
            isInitialized = true
        }
    }

    /** 日志目录（日志查看页列出其中的 app_*.log），未初始化时为 null */
    fun getLogDirectory(): File? = logDir

    fun d(tag: String, msg: String) = write(Log.DEBUG, tag, msg, null)

    fun i(tag: String, msg: String) = write(Log.INFO, tag, msg, null)

    fun w(tag: String, msg: String) = write(Log.WARN, tag, msg, null)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = write(Log.ERROR, tag, msg, throwable)

    /** 崩溃日志立即落盘，进程可能随即结束 */
    fun crash(tag: String, msg: String, throwable: Throwable) {
        write(Log.ERROR, tag, "[崩溃] $msg", throwable)
        flushLogs()
    }

    fun systemEvent(tag: String, event: String, detail: String) = i(tag, "[系统事件] $event: $detail")

    fun userAction(tag: String, action: String, detail: String = "") =
        i(tag, if (detail.isEmpty()) "[用户操作] $action" else "[用户操作] $action: $detail")

    fun performance(tag: String, operation: String, durationMs: Long) = i(tag, "[性能] $operation 耗时 ${durationMs}ms")

    fun download(tag: String, event: String, detail: String) = i(tag, "[下载] $event: $detail")

    fun downloadError(tag: String, url: String, fileName: String, throwable: Throwable) =
        e(tag, "[下载失败] url=$url, fileName=$fileName", throwable)

    fun flushLogs() {
        synchronized(lock) {
            try {
                writer?.flush()
            } catch (e: Exception) {
                Log.w("AppLogger", "flush failed: ${e.message}")
            }
        }
    }

    private fun write(level: Int, tag: String, msg: String, throwable: Throwable?) {
        if (throwable != null) Log.println(level, tag, msg + "\n" + Log.getStackTraceString(throwable))
        else Log.println(level, tag, msg)
        if (!isInitialized) return
        synchronized(lock) {
            try {
                val now = Date()
                val out = writerFor(now)
                out.write("${timeFormat.format(now)} ${"VDIWE"[level - Log.VERBOSE]}/$tag: $msg\n")
                if (throwable != null) out.write(Log.getStackTraceString(throwable) + "\n")
            } catch (e: Exception) {
                Log.w("AppLogger", "write failed: ${e.message}")
                closeWriter()
            }
        }
    }

    /** 跨天或文件被删除（日志查看页清空）时重新打开 */
    private fun writerFor(now: Date): BufferedWriter {
        val file = File(logDir, "app_${dayFormat.format(now)}.log")
        val current = writer
        if (current != null && file == logFile && file.exists()) return current
        closeWriter()
        logDir?.mkdirs()
        return BufferedWriter(FileWriter(file, true)).also {
            writer = it
            logFile = file
        }
    }

    private fun closeWriter() {
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        writer = null
        logFile = null
    }
}
