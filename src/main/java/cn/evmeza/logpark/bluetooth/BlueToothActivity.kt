/*
 * Turns Bluetooth on, obtains the permission the platform version needs, runs classic device
 * discovery and passes each device found to an embedded fragment list. Control starts in initData,
 * which shows the selected MAC, places the fragment, asks to enable Bluetooth and registers the
 * discovery receiver. Once Bluetooth is enabled, toggleScan checks the scan permission and then
 * starts or stops discovery. The isScanning flag is shared by the start and stop methods, the
 * toolbar button and the receiver. The receiver calls stopScan when discovery finishes, so the
 * toolbar always shows the next possible action.
 */
package cn.evmeza.logpark.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.R
import cn.evmeza.logpark.databinding.ActivityBlueToothBinding

import com.android.common.activity.ToolbarActivity

class BlueToothActivity : ToolbarActivity() {
    /**
     * The binding's static inflate(LayoutInflater) is called by reflection, and the first access
     * also sets the content view, so that first access must happen before any view is used.
     */
    private val vb by lazy {
        (ActivityBlueToothBinding::class.java.getMethod(
            "inflate",
            LayoutInflater::class.java
        ).invoke(
            null,
            layoutInflater
        ) as ActivityBlueToothBinding).also { setContentView(it.root) }
    }
    /**
     * The fragment is built on first use, and the lambda it receives rewrites the MAC label from
     * CoreApplication.selectMac whenever the fragment invokes it.
     */
    private val blueToothFragment by lazy {
        BlueToothFragment {
            vb.SelectMac.text = getString(R.string.current_mac_address, CoreApplication.selectMac)
        }
    }
    /**
     * Guards startScan and stopScan so that repeated calls do nothing, and tells toggleScan which
     * of the two to call.
     */
    private var isScanning = false

    /**
     * Assigned only in the enableBluetooth callback, so startScan and stopScan are only valid
     * after Bluetooth has been enabled through that path.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter

    private val enableBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && isOpenBluetooth()) {
            val bluetoothManager =
                getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
            toggleScan()
        } else {
            showMsg(getString(R.string.bluetooth_not_opened))
            finish()
        }
    }

    private fun showMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Used below Android 12, where discovery needs fine location. A denial closes the screen
     * instead of leaving an empty list.
     */
    private val requestLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startScan()
        } else {
            showMsg(getString(R.string.location_permission_needed_scan))
            finish()
        }
    }

    /**
     * On Android 12 and later, the enable request needs BLUETOOTH_CONNECT first. Granting it
     * continues straight into the enable request.
     */
    private val requestBluetoothConnect = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            enableBluetooth.launch(
                Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE
                )
            )
        } else {
            showMsg(getString(R.string.bluetooth_connect_permission_needed))
            finish()
        }
    }

    /**
     * Grant goes directly to startScan, because toggleScan asked for it only when no scan was
     * running yet.
     */
    private val requestBluetoothScan = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startScan()
        } else {
            showMsg(getString(R.string.bluetooth_scan_permission_needed))
            finish()
        }
    }

    private fun isOpenBluetooth(): Boolean {
        val bluetoothManager =
            getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        // A device without Bluetooth hardware has no adapter, and that counts as not enabled.
        val bluetoothAdapter = bluetoothManager.adapter ?: return false
        return bluetoothAdapter.isEnabled
    }

    private fun isAndroid12(): Boolean {
        // S is API 31, the version that introduced the BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // runtime permissions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    private fun hasPermission(permission: String): Boolean {
        return checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun getToolbarMenu(): Int {
        return com.android.common.R.menu.menu_common_refresh
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The refresh item starts hidden with the stop icon. startScan and stopScan make it
        // visible and set the matching icon.
        menu.findItem(com.android.common.R.id.menu_refresh)?.apply {
            setIcon(ContextCompat.getDrawable(this@BlueToothActivity, R.drawable.ic_stop))
        }
        menu.findItem(com.android.common.R.id.menu_refresh)?.apply {
            isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun openBlueTooth() {
        if (isAndroid12()) {
            if (hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                enableBluetooth.launch(
                    Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE
                    )
                )
            } else {
                requestBluetoothConnect.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    /**
     * For example, on API 30 with location granted and a scan running, this calls stopScan.
     * Without the permission, the permission result callback starts the scan later.
     */
    private fun toggleScan() {
        if (isAndroid12()) {
            if (hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                if (isScanning) {
                    stopScan()
                } else {
                    startScan()
                }
            } else {
                requestBluetoothScan.launch(Manifest.permission.BLUETOOTH_SCAN)
            }
        } else {
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (isScanning) {
                    stopScan()
                } else {
                    startScan()
                }
            } else {
                requestLocation.launch(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Inflates the binding and sets it as the content view
        vb
        // The superclass set-up runs after the content view exists.
        super.initData(savedInstanceState)
        vb.SelectMac.text = getString(R.string.current_mac_address, CoreApplication.selectMac)
        supportFragmentManager.beginTransaction()
            .replace(vb.frContainer.id, blueToothFragment).commitAllowingStateLoss()
        // The receiver is registered right after this request, so scans started by the result
        // callbacks deliver their results to it.
        openBlueTooth()
        initBroadcast()
    }

    private fun initBroadcast() {
        try {
            // The receiver gets one broadcast per device found plus one when discovery ends.
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            registerReceiver(mFindBlueToothReceiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startScan() {
        if (!isScanning) {
            // Old results are cleared, so each run lists only the devices found during that run.
            blueToothFragment.clear()
            mBluetoothAdapter.startDiscovery()
            isScanning = true
            // The title names the action the toolbar button will take next.
            title = getString(R.string.stop_scanning)
            // Update icon
            menu?.findItem(com.android.common.R.id.menu_refresh)?.apply {
                setIcon(ContextCompat.getDrawable(this@BlueToothActivity, R.drawable.ic_stop))
            }
            menu?.findItem(com.android.common.R.id.menu_refresh)?.apply {
                isVisible = true
            }
        }
    }

    private fun stopScan() {
        if (isScanning) {
            mBluetoothAdapter.cancelDiscovery()
            isScanning = false
            // The title goes back to the idle text and the icon switches to play, so the next tap
            // starts a new scan.
            title = getString(com.android.common.R.string.blue_tooth_searching)
            // Update icon
            menu?.findItem(com.android.common.R.id.menu_refresh)?.apply {
                setIcon(ContextCompat.getDrawable(this@BlueToothActivity, R.drawable.ic_play))
            }
            menu?.findItem(com.android.common.R.id.menu_refresh)?.apply {
                isVisible = true
            }
        }
    }

    override fun toolbarRefresh() {
        super.toolbarRefresh()
        // Each toolbar tap flips between starting and stopping discovery, with the permission
        // checked every time.
        toggleScan()
    }

    private val mFindBlueToothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                // A found device is mapped into a BluetoothParameter with its name, MAC, RSSI and
                // bond flag, then handed to the fragment.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val parameter = BluetoothParameter()
                // The RSSI extra is a short holding signal strength in dBm, for example -60.
                val rssi = intent.extras!!.getShort(BluetoothDevice.EXTRA_RSSI)
                //name
                if (device != null && device.name != null) {
                    parameter.bluetoothName = device.name
                } else {
                    // Devices that report no name are shown under a localized placeholder.
                    parameter.bluetoothName = getString(R.string.unknown_device)
                }
                //mac
                parameter.bluetoothMac = device!!.address
                //rssi
                parameter.bluetoothStrength = rssi
                // True only when the device is already paired with this phone.
                parameter.bouned = device.bondState == BluetoothDevice.BOND_BONDED
                blueToothFragment.setBlueToothData(parameter)
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // Discovery also ends by itself after its period; the menu goes back to start.
                stopScan()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Discovery still running is cancelled with the screen.
        stopScan()
        // Unregistering here pairs with the registration in initBroadcast.
        unregisterReceiver(mFindBlueToothReceiver)
    }
}
