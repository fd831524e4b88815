package cn.evmeza.logpark.utils

import android.os.Bundle
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.evmeza.logpark.R
import com.android.common.activity.BaseActivity
import com.android.common.recyclerview.base.BaseAdapter
import com.android.common.recyclerview.base.BaseViewHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志管理：列出 AppLogger 日志目录下的 app_*.log（新的在前），可刷新、清空。
 */
class LogViewerActivity : BaseActivity() {

    private val logFiles = mutableListOf<File>()
    private lateinit var adapter: BaseAdapter<File>
    private lateinit var emptyView: View
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun initData(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_log_viewer)
        emptyView = findViewById(R.id.emptyView)
        adapter = object : BaseAdapter<File>(this, logFiles, R.layout.item_log_file) {
            override fun convert(holder: BaseViewHolder?, t: File?) {
                if (t == null) return
                (holder?.getView(R.id.tvFileName) as? TextView)?.text = t.name
                (holder?.getView(R.id.tvFileSize) as? TextView)?.text = Formatter.formatFileSize(this@LogViewerActivity, t.length())
                (holder?.getView(R.id.tvFileTime) as? TextView)?.text = timeFormat.format(Date(t.lastModified()))
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@LogViewerActivity)
            adapter = this@LogViewerActivity.adapter
        }
        loadLogFiles()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_log_viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> loadLogFiles()
            R.id.action_clear_all -> clearLogFiles()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun listLogFiles(): List<File> =
        AppLogger.getLogDirectory()
            ?.listFiles { file -> file.isFile && file.name.startsWith("app_") && file.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    private fun loadLogFiles() {
        // 先落盘，列表中的大小才是最新的
        AppLogger.flushLogs()
        logFiles.clear()
        logFiles.addAll(listLogFiles())
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (logFiles.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun clearLogFiles() {
        // 先记录再删除，这条记录随文件一起清除
        AppLogger.userAction("LogViewerActivity", "清空日志")
        AppLogger.flushLogs()
        listLogFiles().forEach { it.delete() }
        loadLogFiles()
    }
}
