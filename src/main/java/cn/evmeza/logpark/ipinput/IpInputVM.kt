/*
 * Checks a typed address and, when it is valid, saves it under two keys, then signals the activity
 * through ipResult. An empty result from H5UrlResolver.normalize counts as invalid, so the user
 * only sees a toast.
 */
package cn.evmeza.logpark.ipinput

import androidx.lifecycle.viewModelScope
import cn.evmeza.logpark.utils.H5UrlResolver
import com.android.common.R
import com.android.common.utils.AppUtil
import com.android.common.utils.getAString
import com.android.common.utils.putMMString
import com.android.common.viewmodel.EmptyViewNodel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class IpInputVM : EmptyViewNodel() {

    val ipResult = MutableSharedFlow<Int>()

    fun checkIp(ip: String) {
        //输入可带 http:// 或 https:// 前缀,先规范化成 URL,为空则视为无效
        val url = H5UrlResolver.normalize(ip)
        if (url.isEmpty()) {
            AppUtil.toastS(getAString(R.string.invalid_ip))
            return
        }
        //h5_host 存规范化后的 url;service_ip 存用户原始输入(去掉首尾空白)
        putMMString("h5_host", url)
        putMMString("service_ip", ip.trim())
        // ipResult has no replay, so the signal reaches only the collectors that are active when
        // it is emitted.
        viewModelScope.launch { ipResult.emit(0) }
    }
}
