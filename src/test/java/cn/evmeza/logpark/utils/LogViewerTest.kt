/*
 * Checks that AppLogger writes to one file per day, named app_yyyyMMdd.log, in the logs folder
 * under the external files dir. LogViewerActivity lists only those app_ files, newest first, and
 * its clear-all action deletes them but leaves other files. Logging keeps working after a clear.
 */
package cn.evmeza.logpark.utils

import android.text.format.Formatter
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogViewerTest {

    @Test
    fun appLoggerWritesDailyFileInStartFolder() {
        val home = HomeHarness.launchHome()
        val dir = File(home.getExternalFilesDir(""), "logs")
        AppLogger.w("LogViewerTest", "日志写入")
        // Flushed before the file is read, so the line written above is on disk.
        AppLogger.flushLogs()
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val file = File(dir, "app_$today.log")
        // A line is the date, a 12-character time such as 08:30:15.123, the level letter W, then
        // the tag and message.
        assertTrue(file.readText().lines().any { Regex("^\\d{4}-\\d{2}-\\d{2} [\\d:.]{12} W/LogViewerTest: 日志写入$").matches(it) })
        // Only today's file exists, so a single write makes a single app_ file.
        assertEquals(listOf(file.name), dir.list()!!.filter { it.startsWith("app_") })
    }

    @Test
    fun logViewerListsAndClearsLogFiles() {
        HomeHarness.launchHome()
        val dir = AppLogger.getLogDirectory()!!
        // The 3-byte old file gets an earlier modified time, so it sorts after today's file.
        val old = File(dir, "app_20240101.log").apply { writeText("old"); setLastModified(1704103200000L) }
        File(dir, "notes.txt").writeText("not a log")

        val activity = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        // Two rows: today's file and the old one. notes.txt is not listed.
        assertEquals(2, adapter.itemCount)
        val rows = (0 until 2).map { pos ->
            val row = adapter.createViewHolder(FrameLayout(activity), 0).also { adapter.bindViewHolder(it, pos) }.itemView
            listOf(R.id.tvFileName, R.id.tvFileSize, R.id.tvFileTime).map { row.findViewById<TextView>(it).text.toString() }
        }
        // newest first: today's file, then the old one with its size and time
        assertTrue(Regex("app_\\d{8}\\.log").matches(rows[0][0]))
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(old.lastModified()))
        assertEquals(listOf(old.name, Formatter.formatFileSize(activity, 3), time), rows[1])

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_all))
        assertEquals(0, adapter.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        // Clearing removed both app_ files and kept notes.txt.
        assertEquals(listOf("notes.txt"), dir.list()!!.filter { it.startsWith("app_") || it == "notes.txt" })

        // logging goes on into a fresh file after the clear
        AppLogger.i("LogViewerTest", "清空之后")
        AppLogger.flushLogs()
        // A new app_ file is created for the first write after the clear.
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("app_") && it.readText().contains("清空之后") })
    }
}
