/*
 * An update dialog that swaps three layouts in one window: info, download progress and failure.
 * showUpdateInfo must run first, because it stores the url, file name, checksum and intro that
 * every later step reads. Starting or retrying a download hands the url and name to infoCallback,
 * and the caller reports back through setProgress. Install goes ahead only when the file passes
 * the MD5 check.
 */
package cn.evmeza.logpark.home

import android.content.Context
import android.view.View
import com.android.common.R
import com.android.common.databinding.DialogUpdateBinding
import com.android.common.databinding.DialogUpdateFailBinding
import com.android.common.databinding.DialogUpdateProgressBinding
import com.android.common.dialog.BaseDialog
import java.io.File
import java.security.MessageDigest

class UpdateDialog(context: Context) : BaseDialog(context) {

    private val upInfo by lazy {
        DialogUpdateBinding.inflate(layoutInflater).apply {
            setViewOutlineProvider(root)
            // The dialog never downloads anything itself; it passes url and fileName out and waits
            // for setProgress.
            textUpdate.setOnClickListener {
                upProgress.textUpdateInfo.text = "${context.getString(R.string.update_content)}$intro"
                setContentView(upProgress.root)
                infoCallback?.let { it(url, fileName) }
            }
            textCancel.setOnClickListener {
                cancel()
                goNextCallback?.let { it() }
            }
        }
    }

    private val upProgress by lazy {
        DialogUpdateProgressBinding.inflate(layoutInflater).apply {
            setViewOutlineProvider(root)
            textInstall.setOnClickListener {
                // This is the same path setProgress uses: the file name inside the app's external
                // files directory.
                val apk = File("${context.getExternalFilesDir("")}/$fileName")
                if (matchesMd5(apk)) {
                    goInstallCallback?.let { it(apk) }
                } else {
                    showFailApk()
                }
            }
            textCancel.setOnClickListener {
                cancel()
                goNextCallback?.let { it() }
            }
        }
    }

    private val upFail by lazy {
        DialogUpdateFailBinding.inflate(layoutInflater).apply {
            setViewOutlineProvider(root)
            // Retry reuses the progress layout and requests the same url and name again.
            textRetry.setOnClickListener {
                setContentView(upProgress.root)
                infoCallback?.let { it(url, fileName) }
            }
            textCancel.setOnClickListener {
                cancel()
                goNextCallback?.let { it() }
            }
        }
    }

    init {
        setCanceledOnTouchOutside(false)
    }

    private var url = ""
    private var fileName = ""
    private var md5 = ""
    private var intro = ""

    fun showUpdateInfo(url: String, intro: String, fileName: String, md5: String) {
        this.url = url
        this.intro = intro
        this.fileName = fileName
        this.md5 = md5
        setContentView(upInfo.root)
        upInfo.textUpdateInfo.text = "${context.getString(R.string.update_content)}$intro"
        show()
    }

    var infoCallback: ((String, String) -> Unit)? = null
    var goNextCallback: (() -> Unit)? = null
    var goInstallCallback: ((File) -> Unit)? = null

    fun setProgress(progress: Int) {
        // 100 means finished and -1 means failed; any other value is shown as a percentage, so 42
        // shows the progress label followed by 42%.
        when (progress) {
            100 -> {
                showSuccApk(File("${context.getExternalFilesDir("")}/$fileName"), intro)
            }

            -1 -> {
                showFailApk()
            }

            else -> {
                upProgress.textUpdateProgress.text =
                    "${context.getString(R.string.update_progress)}${progress}%"
            }
        }
    }

    /**
     * Relabels the progress layout as done and replaces the install listener with one that
     * dismisses the dialog before calling goInstallCallback.
     */
    fun showSuccApk(file: File, intro: String) {
        upProgress.apply {
            textUpdateTitle.text = context.getString(R.string.download_succ)
            textUpdateInfo.text = "${context.getString(R.string.update_content)}$intro"
            textUpdateProgress.text = "${context.getString(R.string.update_progress)}100%"
            textInstall.apply {
                visibility = View.VISIBLE

                setOnClickListener {
                    if (matchesMd5(file)) {
                        dismiss()
                        goInstallCallback?.let { it(file) }
                    } else {
                        showFailApk()
                    }
                }
            }

            textCancel.setOnClickListener {
                cancel()
                goNextCallback?.let { it() }
            }
        }
        setContentView(upProgress.root)
        // setProgress can reach this while the dialog is already visible, so show is called only
        // when it is hidden.
        if (!isShowing) {
            show()
        }
    }

    private fun matchesMd5(file: File): Boolean {
        // With no expected checksum, any file is accepted, even a missing one.
        if (md5.isBlank()) return true
        if (!file.isFile) return false
        // The comparison ignores letter case and any spaces around the expected value.
        return md5Hex(file).equals(md5.trim(), ignoreCase = true)
    }

    private fun showFailApk() {
        setContentView(upFail.root)
        if (!isShowing) {
            show()
        }
    }
}

/** 文件内容的 MD5（小写十六进制） */
internal fun md5Hex(file: File): String {
    // Streams the file in 8 KB chunks, so it is never loaded whole; read errors are not caught
    // here.
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        var read = input.read(buffer)
        while (read != -1) {
            digest.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    // Each byte becomes two lowercase hex digits, so the result is always 32 characters long.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
