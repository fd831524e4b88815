package cn.evmeza.logpark.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.HomeHarness.app
import cn.evmeza.logpark.HomeHarness.waitFor
import cn.evmeza.logpark.R
import com.android.common.R as CR
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlueToothActivityTest {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /** The system's answer to ACTION_REQUEST_ENABLE: Bluetooth on when the user agrees. */
    private fun answerEnable(activity: Activity, agree: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(adapter).setEnabled(agree)
        shadowOf(activity).receiveResult(request.intent, if (agree) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
    }

    private fun found(mac: String, name: String?, rssi: Short) {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_NAME, name).putExtra(BluetoothDevice.EXTRA_RSSI, rssi))
        ShadowLooper.idleMainLooper()
    }

    private fun rows(activity: Activity): List<Triple<String, String, String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            fun t(id: Int) = row.findViewById<TextView>(id).text.toString()
            Triple(t(CR.id.text_bt_name), t(CR.id.text_bt_addr), t(CR.id.text_bt_dbm))
        }
    }

    @Test
    fun scanListConnectPrintAndToggle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(false)
        val controller = Robolectric.buildActivity(BlueToothActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        val label = activity.findViewById<TextView>(R.id.SelectMac)
        assertEquals(app.getString(R.string.current_mac_address, "00:11:22:33:44:55"), label.text.toString())
        val toolbar = activity.findViewById<Toolbar>(CR.id.toolbar)

        answerEnable(activity, true)
        assertTrue(adapter.isDiscovering)
        assertEquals(app.getString(R.string.stop_scanning), toolbar.title.toString())
        val refresh = activity.menu!!.findItem(CR.id.menu_refresh)
        assertTrue(refresh.isVisible)
        assertEquals(R.drawable.ic_stop, shadowOf(refresh.icon).createdFromResId)

        found("66:55:44:33:22:11", "GP-58", -61)
        found("AA:BB:CC:DD:EE:FF", null, -80)
        found("66:55:44:33:22:11", "GP-58", -50) // seen again: the row is updated, not added
        assertEquals(listOf(Triple("GP-58", "66:55:44:33:22:11", "-50dBm"),
            Triple(app.getString(R.string.unknown_device), "AA:BB:CC:DD:EE:FF", "-80dBm")), rows(activity))

        // The printer end of the RFCOMM socket (Robolectric shares one socket); drain it as a printer does.
        val socket = adapter.getRemoteDevice("66:55:44:33:22:11").createRfcommSocketToServiceRecord(UUID.randomUUID())
        val printed = ByteArrayOutputStream()
        Thread {
            val sink = shadowOf(socket).outputStreamSink
            val buf = ByteArray(4096)
            runCatching { while (true) { val n = sink.read(buf); if (n < 0) break; synchronized(printed) { printed.write(buf, 0, n) } } }
        }.apply { isDaemon = true }.start()
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<android.view.View>(CR.id.li_root).performClick()
        waitFor { label.text.contains("66:55:44:33:22:11") }
        waitFor { synchronized(printed) { printed.toByteArray() }.takeLast(2) == listOf<Byte>(0x1B, 0x40) }
        val bytes = synchronized(printed) { printed.toByteArray() }
        val head = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11) +
            app.getString(R.string.test_receipt_title).toByteArray(charset("GB18030"))
        assertTrue(bytes.copyOf(head.size).contentEquals(head))
        val text = String(bytes, charset("GB18030"))
        assertTrue(text.contains("{Bbarcode128") && text.contains("\u001dV\u0001"))
        assertEquals("66:55:44:33:22:11", CoreApplication.selectMac)
        assertEquals(app.getString(R.string.current_mac_address, "66:55:44:33:22:11"), label.text.toString())
        assertEquals(app.getString(R.string.test_success), ShadowToast.getTextOfLatestToast())

        // Refresh menu: stop, then start again with a cleared list.
        shadowOf(activity).clickMenuItem(CR.id.menu_refresh)
        assertFalse(adapter.isDiscovering)
        assertEquals(app.getString(CR.string.blue_tooth_searching), toolbar.title.toString())
        assertTrue(refresh.isVisible)
        assertEquals(R.drawable.ic_play, shadowOf(refresh.icon).createdFromResId)
        shadowOf(activity).clickMenuItem(CR.id.menu_refresh)
        assertTrue(adapter.isDiscovering)
        assertEquals(0, rows(activity).size)
        controller.destroy()
    }

    @Test
    fun refusedPermissionOrBluetoothClosesScreen() {
        val denied = Robolectric.buildActivity(BlueToothActivity::class.java).setup().get()
        val ask = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), ask.requestedPermissions.toList())
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertTrue(denied.isFinishing)
        assertEquals(app.getString(R.string.bluetooth_connect_permission_needed), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val refused = Robolectric.buildActivity(BlueToothActivity::class.java).setup().get()
        answerEnable(refused, false)
        assertTrue(refused.isFinishing)
        assertEquals(app.getString(R.string.bluetooth_not_opened), ShadowToast.getTextOfLatestToast())
    }
}
