/*
 * Handles a finished update-package download. It builds the file's path under the app's external
 * files directory and hands that file, with its intro text, to the update dialog.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger

import com.android.common.datas.UpdateResult

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadedApkCollector(private val activity: HomeActivity) : FlowCollector<UpdateResult.CheckData> {
    override suspend fun emit(value: UpdateResult.CheckData) {
        AppLogger.i("HomeActivity", "应用更新包下载完成，文件名: ${value.fileName}")
        activity.updateDialog.showSuccApk(
            File("${activity.getExternalFilesDir("")}/${value.fileName}"),
            value.intro
        )
    }
}
