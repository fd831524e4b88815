/*
 * Exercises the bridge's testPrint on each printer kind and on an unusable Bluetooth printer. The
 * first test starts with a bound IZKC service plus a working Bluetooth printer, then sets and
 * clears the printer statics step by step. This shows selectPrinter and mSunmiService each winning
 * over the bound service, and the bound service winning over Bluetooth. The second test makes
 * Bluetooth unusable in four ways and checks that only testPrint, never a ticket print, opens
 * BlueToothActivity. nextStartedActivity consumes what it returns, so each check sees only the
 * screen its own call opened.
 */
package cn.evmeza.logpark.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.view.View
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.HomeHarness.app
import cn.evmeza.logpark.HomeHarness.bridge
import cn.evmeza.logpark.HomeHarness.launchHome
import cn.evmeza.logpark.HomeHarness.waitFor
import cn.evmeza.logpark.bluetooth.BlueToothActivity
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TestPrintTest {
    @Before @After
    fun reset() = resetPrinters()

    @Test
    fun testPrintOnEachPrinterKind() {
        val rec = RecPrinter()
        val home = launchWithIzkc(rec.izkc).also { rec.loading = it.vb.printLoading }
        val bluetooth = bluetoothPrinter()
        val bridge = bridge(home)
        // The device printers finish inside testPrint, so loading has already been shown and
        // hidden by the time the assertions run.
        fun testPrint(vararg expected: String) {
            rec.calls.clear()
            bridge.testPrint()
            assertTrue(rec.loadingAtPrint)
            assertEquals(View.GONE, home.vb.printLoading.visibility)
            rec.has(*expected)
        }
        CoreApplication.selectPrinter = rec.printer
        testPrint("initLine", "printText 商米打印机测试", "autoOut")
        CoreApplication.selectPrinter = null
        CoreApplication.mSunmiService = rec.sunmi
        testPrint("printerInit", "printText 商米打印机测试", "lineWrap 2")
        CoreApplication.mSunmiService = null
        // With both statics cleared, the IZKC service bound at launch answers the test print.
        testPrint("printTextAlgin 打印机测试 1 15 1")
        // No device printer: the Bluetooth printer gets the renderer's test page.
        CoreApplication.mIzkcService = null
        bridge.testPrint()
        // The Bluetooth path is still running when testPrint returns, so loading is still visible.
        assertEquals(View.VISIBLE, home.vb.printLoading.visibility)
        waitFor { home.vb.printLoading.visibility == View.GONE }
        assertTrue(bluetooth.text(), bluetooth.text().contains("蓝牙打印机模块测试"))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun bluetoothUnusableTestPrintOpensPrinterScreen() {
        val home = launchHome()
        val bridge = bridge(home)
        /** Runs [call] and returns the screen it opened, if any; loading always ends hidden. */
        fun opened(call: () -> Unit): String? {
            call()
            waitFor { home.vb.printLoading.visibility == View.GONE }
            return shadowOf(home).nextStartedActivity?.component?.className
        }
        val screen = BlueToothActivity::class.java.name
        val ticket = {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            bridge.printTicket("""{"layout":"parking_entry","data":{"carNo":"京A1"}}""")
        }

        // The adapter is off.
        bluetoothPrinter(enabled = false)
        assertEquals("bluetooth off", screen, opened(bridge::testPrint))
        // The same dead printer gets a ticket print, which fails quietly without opening the
        // screen.
        assertNull("a ticket never opens the screen", opened(ticket))

        bluetoothPrinter()
        // Only the scan permission is denied. That alone is enough to send testPrint to the
        // printer screen.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("no permission", screen, opened(bridge::testPrint))

        // On, allowed, but the printer's socket cannot connect.
        val printer = bluetoothPrinter()
        // Closes a socket to the same address, so the app's connect fails.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CoreApplication.selectMac)
            .createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        assertEquals("connect fails", screen, opened(bridge::testPrint))
        assertNull(opened(ticket))
        // None of the failed attempts wrote any bytes to the printer.
        assertEquals(0, printer.size())

        // No Bluetooth adapter exists on the device at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("no adapter", screen, opened(bridge::testPrint))
    }
}
