package cn.evmeza.logpark.utils

import android.content.Context

/**
 * 模型下载管理器：CoreApplication 在隐私同意后创建实例，目前没有调用方使用其功能。
 */
class ModelDownloadManager(private val context: Context)
