/*
 * Builds the collector for the update-check flow. Each result is sent to exactly one of three
 * flows, or to none when the installed build is already current. The emit calls suspend, so each
 * result is handled only once every collector of the target flow can take it.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.BuildConfig
import cn.evmeza.logpark.R
import cn.evmeza.logpark.utils.AppLogger
import com.android.common.datas.UpdateResult
import com.android.common.utils.acontext
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 版本检查结果：有新版本时，已下载且 MD5 一致的发到 succApk，否则发到 updateResult；无数据发到 checkFailed
 */
internal fun apkVersionCollector(
    updateResult: MutableSharedFlow<UpdateResult>,
    succApk: MutableSharedFlow<UpdateResult.CheckData>,
    checkFailed: MutableSharedFlow<String>,
    progressResult: MutableSharedFlow<Int>
) = FlowCollector<UpdateResult> { result ->
    val data = result.data
    // A result with no data is reported as a failure and is neither compared nor downloaded.
    if (data == null) {
        AppLogger.w("HomeVM", "应用更新检查无数据")
        checkFailed.emit(acontext.getString(R.string.update_check_exception))
        return@FlowCollector
    }
    // Equal version codes count as current: a server code of 12 with installed code 12 emits
    // nothing.
    if (data.versionCode <= BuildConfig.VERSION_CODE) {
        AppLogger.i("HomeVM", "当前已是最新版本: ${BuildConfig.VERSION_CODE}")
        return@FlowCollector
    }
    val apk = File(acontext.getExternalFilesDir(""), data.fileName)
    // The file is looked up in the app's external files folder. A blank name, a missing file or a
    // different MD5 (compared without case, after trimming the expected value) sends the whole
    // result to updateResult.
    if (data.fileName.isNotEmpty() && apk.isFile && md5Hex(apk).equals(data.fileMd5.trim(), ignoreCase = true)) {
        AppLogger.i("HomeVM", "新版本安装包已下载: ${data.fileName}")
        succApk.emit(data)
    } else {
        updateResult.emit(result)
    }
}
