/*
 * Logs the upstream exception's class name and message under the HomeVM tag and emits nothing
 * downstream, so the flow completes without a value.
 */
package cn.evmeza.logpark.home

import com.android.common.datas.UpdateResult
import com.lazy.library.logging.Logcat
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * getApkVersion 的 catch 部分：只记录上游异常，不向下游发值；
 * 调用处随后的代码已写日志并向 checkFailed 发出失败，这里不再重复发出
 */
internal fun apkVersionCatchBody(collector: FlowCollector<UpdateResult>, e: Throwable, checkFailed: MutableSharedFlow<String>) {
    Logcat.e("HomeVM", "getApkVersion upstream failed: ${e.javaClass.simpleName} ${e.message}")
}
