/*
 * Shows scanned printers in a RecyclerView backed by one list, datas. The host changes that list
 * through setBlueToothData and clear, and both call refresh, which redraws the rows and shows or
 * hides the empty view. A tapped row passes its MAC to the BluetoothVM shared with the activity.
 * The selectSucces callback is set in onViewCreated, so it is replaced each time the view is
 * recreated.
 */
package cn.evmeza.logpark.bluetooth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.evmeza.logpark.R
import com.android.common.fragment.BaseFragment

/**
 * 扫描到的蓝牙打印机列表：点击一行即连接该设备并打印测试页，连接成功后回调 onSelected。
 */
class BlueToothFragment(private val onSelected: () -> Unit) : BaseFragment() {

    // 系统重建 Fragment 时使用；BlueToothActivity 随后会用新实例替换
    constructor() : this({})

    /**
     * The ViewModel is scoped to the activity, so the fragment and its host use the same instance.
     */
    private val vm by lazy { ViewModelProvider(requireActivity())[BluetoothVM::class.java] }
    private val datas = mutableListOf<BluetoothParameter>()
    private var adapter: MyBlueToothAdapter? = null
    private var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_blue_tooth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.emptyView)
        // A row whose parameter or MAC is null does nothing when tapped.
        adapter = MyBlueToothAdapter(requireContext(), datas) { parameter ->
            parameter?.getBluetoothMac()?.let { vm.connectBlueTooth(it) }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BlueToothFragment.adapter
        }
        // 连接回调来自打印端口线程，切回主线程更新界面
        vm.selectSucces = { activity?.runOnUiThread { onSelected() } }
        // This shows the empty view at once while datas is still empty.
        refresh()
    }

    fun clear() {
        datas.clear()
        refresh()
    }

    /** 同一 MAC 的设备只保留一行，再次扫描到时更新信息 */
    fun setBlueToothData(parameter: BluetoothParameter) {
        val index = datas.indexOfFirst { it.bluetoothMac == parameter.bluetoothMac }
        // A later result with the same MAC replaces the existing row in place, so one device never
        // shows in two rows.
        if (index >= 0) datas[index] = parameter else datas.add(parameter)
        refresh()
    }

    private fun refresh() {
        // Before onViewCreated, adapter and emptyView are null, so data added early appears only
        // at the refresh call made there.
        adapter?.notifyDataSetChanged()
        emptyView?.visibility = if (datas.isEmpty()) View.VISIBLE else View.GONE
    }
}
