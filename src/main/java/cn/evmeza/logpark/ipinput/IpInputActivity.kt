/*
 * Shows an editable server address and sends the user's entry to IpInputVM for checking; the
 * screen closes once the view model reports a successful save. The field is prefilled from stored
 * h5_host, falling back to service_ip when that is blank, with any scheme prefix and trailing
 * slashes removed.
 */
package cn.evmeza.logpark.ipinput

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import cn.evmeza.logpark.databinding.ActivityIpinputBinding
import com.android.common.activity.BaseActivity
import com.android.common.utils.getMMString
import kotlinx.coroutines.launch

class IpInputActivity : BaseActivity() {

    private val vb by lazy {
        ActivityIpinputBinding.inflate(layoutInflater).apply {
            setContentView(root)
        }
    }

    private val vm: IpInputVM by viewModels()

    override fun initData(savedInstanceState: Bundle?) {

        lifecycleScope.launchWhenStarted {
            launch {
                // Any emission closes the screen, because the emitted value itself is ignored.
                vm.ipResult.collect {
                    finish()
                }
            }
        }

        //先看 h5_host,没有再降级用 service_ip
        //展示时去掉 http:// / https:// 前缀和末尾的 /
        val h5Host = getMMString("h5_host")
        val savedRaw = if (h5Host.isBlank()) {
            getMMString("service_ip")
        } else {
            h5Host
        }
        val raw = savedRaw
            .removePrefix("http://").removePrefix("https://").trimEnd('/')
        vb.editIp.setText(raw)

        vb.btnIpOk.setOnClickListener {
            vm.checkIp(vb.editIp.text.toString().trim())
        }
    }
}
