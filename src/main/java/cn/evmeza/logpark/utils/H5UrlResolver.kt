package cn.evmeza.logpark.utils

import cn.evmeza.logpark.BuildConfig
import com.android.common.config.Config
import com.android.common.utils.getMMString

/**
 * H5 入口地址：规范化用户输入，并给出 WebView 当前应加载的地址。
 */
object H5UrlResolver {

    /**
     * 去掉首尾空白；没有 http:// 或 https:// 前缀时补上 http://。空串不是地址，返回 ""。
     */
    fun normalize(input: String): String {
        val text = input.trim()
        if (text.isEmpty()) return ""
        return if (text.startsWith("http://", true) || text.startsWith("https://", true)) text else "http://$text"
    }

    /** 已保存的 h5_host，未设置时用构建时的 BuildConfig.H5_HOST */
    fun resolve(): String {
        val saved = getMMString(Config.SP_H5_HOST)
        return if (saved.isBlank()) BuildConfig.H5_HOST else saved
    }
}
