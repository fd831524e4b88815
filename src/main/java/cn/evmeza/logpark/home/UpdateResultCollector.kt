/*
 * Shows update details from an UpdateResult in the update dialog. Results that arrive while the
 * dialog is already showing are dropped.
 */
package cn.evmeza.logpark.home

import cn.evmeza.logpark.utils.AppLogger

import com.android.common.datas.UpdateResult

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateResultCollector(private val activity: HomeActivity) : FlowCollector<UpdateResult> {
    override suspend fun emit(value: UpdateResult) {
        if (activity.updateDialog.isShowing) {
            return
        }
        // data is asserted non-null. A result without data throws NullPointerException here,
        // before anything is shown.
        AppLogger.i("HomeActivity", "检测到应用更新，版本: ${value.data!!.versionCode}")
        activity.updateDialog.showUpdateInfo(
            value.data!!.apkFile,
            value.data!!.intro,
            value.data!!.fileName,
            value.data!!.fileMd5
        )
    }
}
