/*
 * Binds each BluetoothParameter to a blue_tooth_item_list row showing its name, MAC address and
 * signal strength. A tap on the row passes that item to the callBack supplied by the owner.
 */
package cn.evmeza.logpark.bluetooth

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmeza.logpark.R
import com.android.common.recyclerview.base.BaseAdapter
import com.android.common.recyclerview.base.BaseViewHolder

class MyBlueToothAdapter(
    private val mContext: Context,
    private val datas: MutableList<BluetoothParameter>?,
    private val callBack: (BluetoothParameter?) -> Unit
) :
    BaseAdapter<BluetoothParameter>(mContext, datas, R.layout.blue_tooth_item_list) {


    override fun convert(holder: BaseViewHolder?, t: BluetoothParameter?) {
        // The memo view is hidden on every bind, so rows never show it.
        val memo = holder?.getView(com.android.common.R.id.text_memo) as TextView?
        memo?.visibility = View.GONE

        val btName = holder?.getView(com.android.common.R.id.text_bt_name) as TextView?
        btName?.text = t?.getBluetoothName()

        val btAddr = holder?.getView(com.android.common.R.id.text_bt_addr) as TextView?
        btAddr?.text = t?.getBluetoothMac()
        val btDbm = holder?.getView(com.android.common.R.id.text_bt_dbm) as TextView?
        btDbm?.text = (t?.getBluetoothStrength()).toString() + "dBm"
        val liRoot = holder?.getView(com.android.common.R.id.li_root) as LinearLayout?
        liRoot?.setOnClickListener {
            callBack.invoke(t)
        }
    }


}
