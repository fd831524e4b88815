package cn.evmeza.logpark.camera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Job 9: the page scans a QR code through ZXingQRCodeActivity and ZXing's capture screen. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private lateinit var homeCtl: ActivityController<HomeActivity>
    private val home get() = homeCtl.get()

    @After
    fun tearDown() = homeCtl.close()

    /** Home opens ZXingQRCodeActivity, which opens ZXing's capture screen; ZXing answers [code, data]. */
    private fun scan(code: Int, data: Intent?) {
        val req = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(ZXingQRCodeActivity::class.java.name, req.component!!.className)
        homeCtl.pause()
        val ctl = Robolectric.buildActivity(ZXingQRCodeActivity::class.java, req).setup()
        homeCtl.stop()
        val zx = ctl.get()
        val capture = shadowOf(zx).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.component!!.className)
        assertEquals("QR_CODE,DATA_MATRIX,CODE_128", capture.getStringExtra("SCAN_FORMATS"))
        shadowOf(zx).receiveResult(capture, code, data)
        assertTrue(zx.isFinishing)
        ctl.pause()
        shadowOf(home).receiveResult(req, shadowOf(zx).resultCode, shadowOf(zx).resultIntent)
        homeCtl.restart().resume()
        ctl.stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun qrScanSendsCodeAndCancelSendsNothing() {
        homeCtl = HomeHarness.startHome()
        val bridge = HomeHarness.bridge(home)

        bridge.goQRCodeScanActivity()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        scan(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "PARK-0001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        assertEquals("setQRCode('PARK-0001')", HomeHarness.lastJs(home))

        // Backing out of ZXing: the page is told nothing.
        bridge.goQRCodeScanActivity()
        scan(Activity.RESULT_CANCELED, null)
        assertEquals("setQRCode('PARK-0001')", HomeHarness.lastJs(home))
    }
}
