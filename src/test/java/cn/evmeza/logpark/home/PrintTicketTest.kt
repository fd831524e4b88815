/*
 * Drives the home page's printTicket bridge call against each printer kind the app can hold and
 * checks which layout each one renders. RecPrinter is one dynamic proxy that stands in for every
 * device printer interface at once and logs each call as a string, so the same instance can be set
 * as CoreApplication.selectPrinter or mSunmiService, or bound as the IZKC service.
 * bluetoothPrinter instead captures the raw bytes written to a shadowed RFCOMM socket. The printer
 * choice lives in CoreApplication statics and portManager, which outlive a single test, so
 * resetPrinters runs both before and after each test. Every print first moves the clock on 2 s,
 * because a print that comes too soon after the last accepted one is dropped.
 */
package cn.evmeza.logpark.home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.HomeHarness.app
import cn.evmeza.logpark.HomeHarness.buildHome
import cn.evmeza.logpark.HomeHarness.bridge
import cn.evmeza.logpark.HomeHarness.launchHome
import cn.evmeza.logpark.HomeHarness.waitFor
import com.android.common.utils.portManager
import com.android.common.utils.putMMBoolean
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.api.LineApi
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.lang.reflect.Proxy
import java.nio.charset.Charset
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** A device printer that records each call as "name arg arg": plays the V2s LineApi, the V2 service and the IZKC service. */
internal class RecPrinter {
    /**
     * Each entry is the method name followed by its arguments, joined by spaces. The print helpers
     * clear it before each print, so it holds one print only.
     */
    val calls = mutableListOf<String>()
    /** The home screen's loading view; its state at the first print call lands in [loadingAtPrint]. */
    var loading: View? = null
    /**
     * Set only on the first recorded call, because the check below runs only while calls is empty.
     * It lets a test prove the loading view was up during printing, even though the view is hidden
     * again by the time printTicket returns.
     */
    var loadingAtPrint = false
    /**
     * A single proxy implements all four interfaces, so it answers whichever printer API the app
     * calls. lineApi returns the proxy itself, so chained line calls keep being recorded.
     * hashCode, equals and toString are answered directly, so they never show up as print calls.
     */
    private val api = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(PrinterSdk.Printer::class.java, LineApi::class.java, SunmiPrinterService::class.java, IZKCService::class.java)
    ) { p, m, a ->
        when (m.name) {
            "lineApi" -> p
            "hashCode" -> 0
            "equals" -> p === a?.get(0)
            "toString" -> "RecPrinter"
            else -> {
                // Reads the loading view's visibility at the moment of the first device call,
                // before anything can hide it.
                if (calls.isEmpty()) loadingAtPrint = loading?.visibility == View.VISIBLE
                calls += (listOf(m.name) + (a ?: emptyArray()).map {
                    // A Bitmap is logged only as "bitmap" plus its width, so a 384-dot image
                    // becomes "bitmap384". Strings and numbers are logged as they are, and any
                    // other argument becomes an empty string.
                    when (it) { is Bitmap -> "bitmap${it.width}"; is String, is Number -> "$it"; else -> "" }
                }).joinToString(" ")
                // Every recorded call hands null back to the caller.
                null
            }
        }
    }
    val printer get() = api as PrinterSdk.Printer
    val sunmi get() = api as SunmiPrinterService
    /**
     * Wraps the proxy in a Stub by delegation, so it can be returned as the binder when the app
     * binds the IZKC service.
     */
    val izkc: IZKCService.Stub get() = object : IZKCService.Stub(), IZKCService by (api as IZKCService) {}

    /**
     * Passes when each expected part is the prefix of some recorded call, in any order. lacks
     * fails if any call contains the part anywhere.
     */
    fun has(vararg parts: String) = parts.forEach { assertTrue("$it in $calls", calls.any { c -> c.startsWith(it) }) }
    fun lacks(part: String) = assertFalse("$part in $calls", calls.any { it.contains(part) })
}

/** Launches home on a terminal whose IZKC printer service answers the app's bind with [service]. */
internal fun launchWithIzkc(service: IZKCService.Stub): HomeActivity {
    // The action and package must match the app's bind intent, or the shadow will not hand back
    // this service.
    val intent = Intent("com.zkc.aidl.all").setPackage("com.smartdevice.aidl")
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.smartdevice.aidl", "Printer"), service)
    // Stored before the activity is built, so startup sees the privacy dialog as already agreed.
    putMMBoolean("isShowPrivacyDialogAgree", true)
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Idling the main looper delivers the queued bind callback, so the service is connected before
    // this returns.
    return buildHome(launcher).setup().get().also { ShadowLooper.idleMainLooper() }
}

/** A Bluetooth printer at CoreApplication.selectMac, the adapter on and the app allowed; returns the bytes it receives. */
internal fun bluetoothPrinter(enabled: Boolean = true): ByteArrayOutputStream {
    // Both runtime permissions are granted here. TestPrintTest later denies one of them to reach
    // the unusable-printer path.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(enabled)
    val received = ByteArrayOutputStream()
    // The output stream set on this socket receives whatever the app writes to the printer at
    // selectMac.
    val socket = adapter.getRemoteDevice(CoreApplication.selectMac).createRfcommSocketToServiceRecord(UUID.randomUUID())
    // PipedOutputStream is subclassed only for its type. These overrides send every write into
    // received and make flush a no-op, so no connected reader is needed.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
        override fun write(b: Int) = received.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
        override fun flush() {}
    })
    return received
}

/**
 * Decoded as GB18030 because the renderer encodes ticket text in that charset.
 */
internal fun ByteArrayOutputStream.text() = String(toByteArray(), Charset.forName("GB18030"))

internal fun resetPrinters() {
    // The statics below choose the printer. Clearing them, and closing and dropping portManager,
    // keeps one test's printer from answering in the next.
    CoreApplication.selectPrinter = null
    CoreApplication.mSunmiService = null
    CoreApplication.mIzkcService = null
    portManager?.closePort()
    portManager = null
}

@RunWith(RobolectricTestRunner::class)
class PrintTicketTest {
    /**
     * These fields are shared by every layout. Named layouts get them nested under "data", while
     * the default layout reads them at the top level.
     */
    private val fields = JSONObject(
        mapOf(
            "carNo" to "京A12345", "inTime" to "08:00", "outTime" to "09:30", "carType" to "小型车", "tollmanId" to "T7",
            "isRoad" to true, "roadName" to "中山路", "title" to "早班报表", "lines" to listOf("现金 12元")
        )
    )
    private val rec = RecPrinter()

    @Before @After
    fun reset() = resetPrinters()

    /** The page's json: named layouts wrap the fields in "data", the default layout sends them flat. */
    private fun json(layout: String?) =
        if (layout == null) fields.toString() else JSONObject().put("layout", layout).put("data", fields).toString()

    /** The page prints [layout] once the cooldown has passed; the recorder keeps only this print. */
    private fun HomeActivity.print(layout: String?) {
        rec.calls.clear()
        // Clears the cooldown left by the previous print. Without it the call is ignored and the
        // following has() checks fail.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        bridge(this).printTicket(json(layout))
        assertTrue("loading shown while $layout prints", rec.loadingAtPrint)
        // Device printers finish before printTicket returns, so loading is already hidden here.
        assertEquals(View.GONE, vb.printLoading.visibility)
    }

    /**
     * Points the recorder at this activity's loading view, so loadingAtPrint has something to
     * read.
     */
    private fun launch(): HomeActivity = launchHome().also { rec.loading = it.vb.printLoading }

    @Test
    fun sunmiV2sLineApiByLayout() {
        val home = launch()
        // Only selectPrinter is set, so prints go through the LineApi path.
        CoreApplication.selectPrinter = rec.printer
        home.print("parking_entry")
        rec.has("printText 停车凭证\n", "addText 停车点：", "addText 中山路\n", "addText 车牌号：", "addText 京A12345\n", "addText 车辆类型：", "autoOut")
        // The entry layout never prints the exit-time label.
        rec.lacks("出场时间")
        home.print("parking_receipt")
        rec.has("printText 停车凭证\n", "addText 出场时间：", "addText 09:30\n", "autoOut")
        home.print("shift_report")
        rec.has("printText 早班报表\n", "printText 现金 12元\n", "autoOut")
        home.print(null)
        rec.has("printText 停车收费凭证\n", "addText 京A12345\n", "addText 车辆类型：", "autoOut")
        // V2s has no fishing layout: it prints the default receipt, which reads the top level only.
        home.print("general_fishing")
        rec.has("printText 停车收费凭证\n", "addText 车牌号：")
        // The car number appears nowhere, because the default receipt looks for carNo at the top
        // level, while a named layout nests it under data.
        rec.lacks("京A12345")
    }

    @Test
    fun sunmiV2ServiceByLayout() {
        val home = launch()
        CoreApplication.mSunmiService = rec.sunmi
        home.print("general_fishing")
        // The fishing layout is sent as one 384-dot bitmap after printerInit, with no text calls.
        rec.has("printerInit", "printBitmap bitmap384")
        rec.lacks("printText")
        home.print("parking_entry")
        rec.has("printText 停车收费凭证\n", "printText 停车路段：", "printText 中山路\n", "printText 车牌号：", "printText 京A12345\n", "cutPaper")
        rec.lacks("出场时间")
        home.print("parking_receipt")
        rec.has("printText 停车收费凭证\n", "printText 出场时间：", "printText 09:30\n", "cutPaper")
        home.print("shift_report")
        rec.has("printText 早班报表\n", "printText 现金 12元\n", "cutPaper")
        home.print(null)
        // With no layout this path prints the fishing ticket, which reads the flat fields. So
        // carNo lands under the phone-number label, and the ticket ends with lineWrap 5 instead of
        // cutPaper.
        rec.has("printText 钓场收费凭证\n", "printText 手机号：", "printText 京A12345\n", "lineWrap 5")
    }

    @Test
    fun izkcServiceBoundAtStartByLayout() {
        // The IZKC service is bound during launch, so no printer static is set by hand.
        val home = launchWithIzkc(rec.izkc).also { rec.loading = it.vb.printLoading }
        // The bound service is set up at once: raw init command and code page.
        rec.has("sendRAWData print", "setPrinterLanguage CP1251 34")
        home.print("general_fishing")
        rec.has("printerInit", "printBitmap bitmap384")
        home.print("parking_entry")
        // The title goes through printTextAlgin and the label/value pairs through
        // printTextWithFont. The trailing numbers are the recorded numeric arguments.
        rec.has("printTextAlgin 停车收费凭证 1 15 1", "printTextWithFont 车牌号： 1 3", "printTextWithFont 京A12345\n 0 3")
        rec.lacks("出场时间")
        home.print("parking_receipt")
        rec.has("printTextAlgin 停车收费凭证 1 15 1", "printTextWithFont 出场时间： 1 3", "printTextWithFont 09:30\n 0 3")
        home.print("shift_report")
        rec.has("printTextAlgin 早班报表 1 15 1", "printGBKText 现金 12元\n")
        home.print(null)
        rec.has("printTextAlgin 钓场小票 1 15 1", "printTextWithFont 手机号： 1 3", "printTextWithFont 京A12345\n 0 3")
    }

    @Test
    fun bluetoothRendersByLayoutToTheSelectedPrinter() {
        // No device printer is set, so the ticket goes over Bluetooth to selectMac.
        val home = launchHome()
        val printer = bluetoothPrinter()
        fun print(layout: String?): String {
            printer.reset()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            bridge(home).printTicket(json(layout))
            // Unlike the device printers, the Bluetooth path is still running when printTicket
            // returns: loading is visible, and waitFor polls until it is hidden.
            assertEquals(View.VISIBLE, home.vb.printLoading.visibility)
            waitFor { home.vb.printLoading.visibility == View.GONE }
            assertTrue(printer.size() > 0)
            return printer.text()
        }
        print("parking_entry").let {
            assertTrue(it, it.contains("停车收费凭证") && it.contains("车牌号：") && it.contains("京A12345") && it.contains("车辆类型"))
            assertFalse(it, it.contains("出场时间"))
        }
        print("parking_receipt").let { assertTrue(it, it.contains("停车收费凭证") && it.contains("出场时间：") && it.contains("09:30")) }
        // Only three ESC/POS layouts exist; any other layout prints the standard fishing ticket.
        print("general_fishing").let { assertTrue(it, it.contains("钓场收费凭证") && it.contains("手机号：") && it.contains("京A12345")) }
        // A successful Bluetooth print opens no other screen.
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun cooldownAndEmptyJson() {
        val home = launch()
        CoreApplication.mSunmiService = rec.sunmi
        val bridge = bridge(home)
        bridge.printTicket("")
        // Empty json only shows this toast: no printer call is made and loading is never shown.
        assertTrue(ShadowToast.showedToast("传过来的数据为空"))
        assertTrue(rec.calls.isEmpty())
        assertEquals(View.GONE, home.vb.printLoading.visibility)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        bridge.printTicket(json("shift_report"))
        // Only accepted prints start the cooldown window. The empty call above did not block this
        // one.
        assertTrue(rec.calls.isNotEmpty())
        rec.calls.clear()
        // 1 s after the accepted print: ignored, and loading is hidden again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        bridge.printTicket(json("shift_report"))
        assertTrue(rec.calls.isEmpty())
        assertEquals(View.GONE, home.vb.printLoading.visibility)
        // The window counts from the accepted print: 1.6 s after it, the next one prints.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        bridge.printTicket(json("shift_report"))
        // Timeline with t as the accepted print: ignored at t+1.0 s, accepted at t+1.6 s. Had the
        // ignored call restarted the window, t+1.6 s would be only 0.6 s after it, and this print
        // would have been dropped too.
        rec.has("printText 早班报表\n")
    }
}
