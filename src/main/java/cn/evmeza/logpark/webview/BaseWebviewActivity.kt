package cn.evmeza.logpark.webview

import android.os.Bundle
import android.view.KeyEvent
import com.android.common.activity.BaseActivity
import com.just.agentweb.AgentWeb

/**
 * 承载 H5 页面的基类：子类在 initData 中用 getAgentWeb() 创建 mAgentWeb，
 * 本类把返回键交给 WebView。
 */
abstract class BaseWebviewActivity : BaseActivity() {

    lateinit var mAgentWeb: AgentWeb

    abstract fun getAgentWeb(): AgentWeb

    override fun initData(savedInstanceState: Bundle?) {
    }

    /** 当前是否为 H5 的根页面（如登录页、首页）：是则返回键退到后台，不再在网页内后退 */
    open fun isWebViewCanGoBack(): Boolean = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && ::mAgentWeb.isInitialized) {
            if (isWebViewCanGoBack()) {
                moveTaskToBack(true)
                return true
            }
            if (mAgentWeb.back()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
