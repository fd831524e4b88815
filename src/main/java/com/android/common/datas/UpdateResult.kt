package com.android.common.datas

/**
 * The update server's answer: {"code":200,"msg":"ok","data":{...}}; data is null when missing.
 */
data class UpdateResult(val data: CheckData?) {

    data class CheckData(
        val versionCode: Int,
        val apkFile: String,
        val intro: String,
        val fileName: String,
        val fileMd5: String
    )
}
