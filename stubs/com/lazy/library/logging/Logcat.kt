// Stand-in for Logcat of the com.lazy.library.logging library: logs to android.util.Log and, once
// initialized with a Builder that has a save path, appends each line to logcat_<date>.log there.
package com.lazy.library.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logcat {
    private const val TAG = "Logcat"
    private var builder = Builder()

    fun newBuilder(): Builder = Builder()

    fun initialize(context: Context, builder: Builder) {
        this.builder = builder
    }

    fun d(msg: String) = log(Log.DEBUG, TAG, msg, null)
    fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)
    fun i(tag: String, msg: String) = log(Log.INFO, tag, msg, null)
    fun w(msg: String) = log(Log.WARN, TAG, msg, null)
    fun w(tag: String, msg: String) = log(Log.WARN, tag, msg, null)
    fun e(tag: String, msg: String) = log(Log.ERROR, tag, msg, null)
    fun e(msg: String, tr: Throwable?) = log(Log.ERROR, TAG, msg, tr)

    @Synchronized
    private fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        val b = builder
        if (priority >= b.logCatLevel.code) {
            Log.println(priority, tag, if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))
        }
        val dir = b.savePath ?: return
        if (priority < b.fileLevel.code) return
        try {
            val now = Date()
            val file = File(dir, "logcat_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
            val level = "VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }
            val trace = if (tr == null) "" else "\n" + Log.getStackTraceString(tr)
            file.appendText("$time $level/$tag: $msg$trace\n")
        } catch (e: Exception) {
            Log.w(TAG, "write log file failed: ${e.message}")
        }
    }
}
