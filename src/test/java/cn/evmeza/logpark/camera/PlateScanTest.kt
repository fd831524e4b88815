package cn.evmeza.logpark.camera

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.R
import cn.evmeza.logpark.home.HomeActivity
import com.hyperai.hyperlpr3.HyperLPR3
import com.hyperai.hyperlpr3.bean.Plate
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Job 8: the page scans a plate through CameraScanActivity, its camera preview and the recognition stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlateScanTest.JpegCamera::class, PlateScanTest.Nv21Jpeg::class, PlateScanTest.PageScripts::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlateScanTest {

    /** Robolectric's camera hands an empty picture to takePicture; this one gives a JPEG, as a camera does. */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(s: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, out)
            jpeg?.onPictureTaken(out.toByteArray(), null)
        }
    }

    /** Robolectric has no YUV-to-JPEG encoder; this one encodes the frame's luma plane as a device's libjpeg would. */
    @Implements(YuvImage::class)
    class Nv21Jpeg {
        @RealObject lateinit var real: YuvImage

        @Implementation
        fun compressToJpeg(r: Rect, quality: Int, out: OutputStream): Boolean {
            val w = real.width
            val px = IntArray(w * real.height) { (real.yuvData[it].toInt() and 0xff) * 0x010101 or (0xff shl 24) }
            return Bitmap.createBitmap(px, w, real.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
    }

    /** Keeps every script the app runs in the page, so repeated calls can be counted. */
    @Implements(WebView::class)
    class PageScripts : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            all += script
            super.evaluateJavascript(script, callback)
        }

        companion object { val all = mutableListOf<String>() }
    }

    @After
    fun tearDown() {
        homeCtl.close()
        HyperLPR3.getInstance().setNextPlates()
        PlateScanBus.consumePendingPlate()
        PlateScanBus.consumePendingFrame()
        PageScripts.all.clear()
    }

    /** Idles the main looper with its clock running until [done] holds (delayed posts run too). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out " + js().take(100) }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private lateinit var homeCtl: ActivityController<HomeActivity>
    private val home get() = homeCtl.get()
    private fun js() = HomeHarness.lastJs(home).orEmpty()

    /** The page asked for the scan screen: home pauses, the screen opens and the system creates its camera surface. */
    private fun openScan(): Pair<Intent, ActivityController<CameraScanActivity>> {
        val req = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(CameraScanActivity::class.java.name, req.component!!.className)
        homeCtl.pause()
        val ctl = Robolectric.buildActivity(CameraScanActivity::class.java, req).setup()
        homeCtl.stop()
        ctl.get().cameraPreview!!.apply { surfaceCreated(holder) }
        return req to ctl
    }

    /** The scan screen closed: its result goes back to home, which comes to the front again. */
    private fun back(req: Intent, ctl: ActivityController<CameraScanActivity>) {
        val scan = ctl.get()
        val preview = scan.cameraPreview!!
        ctl.pause()
        preview.surfaceDestroyed(preview.holder)
        shadowOf(home).receiveResult(req, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        homeCtl.restart().resume()
        ctl.stop().destroy()
    }

    /** The camera delivers one preview frame; returns its size once the screen closes. */
    private fun frame(scan: CameraScanActivity): Camera.Size {
        val camera = scan.cameraPreview!!.camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 0x60 })
        HomeHarness.waitFor { scan.isFinishing }
        return size
    }

    private fun click(scan: CameraScanActivity, id: Int) = scan.findViewById<View>(id).performClick()

    /** A two-finger touch with the fingers [spread] px apart. */
    private fun pinch(action: Int, spread: Float): MotionEvent = MotionEvent.obtain(0, 0, action, 2,
        Array(2) { MotionEvent.PointerProperties().apply { id = it } },
        Array(2) { MotionEvent.PointerCoords().apply { x = 100f + it * spread; y = 100f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)

    /** Waits for the page's cameraData2 call and decodes its data: URL. */
    private fun image(): Bitmap {
        until { js().startsWith("cameraData2('data:image/jpeg;base64,") }
        val b = Base64.decode(js().substringAfter("base64,").substringBefore("'"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(b, 0, b.size)
    }

    @Test
    fun plateScanEntryManualNoPlateFlashAndQuery() {
        homeCtl = HomeHarness.startHome()
        val app = HomeHarness.app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        HyperLPR3.getInstance().setNextPlates(Plate("京A12345", 0.95f))
        val bridge = HomeHarness.bridge(home)
        val plate = "setPlateNumber('京A12345')"

        // Entry mode: camera consent first; the frame's plate, then its crop (1/4 size, turned upright) reach the page.
        bridge.goCameraScanActivity()
        assertNull(shadowOf(home).peekNextStartedActivityForResult())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        var (req, ctl) = openScan()
        assertEquals(View.VISIBLE, ctl.get().findViewById<View>(R.id.btn_manually).visibility)
        val size = frame(ctl.get())
        assertEquals(plate, js())
        image().let { assertEquals("${size.height / 4}x${size.width / 4}", "${it.width}x${it.height}") }
        back(req, ctl)
        HomeHarness.waitFor { js() == plate }
        until { PageScripts.all.count { it == plate } >= 2 }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The bus and the scan result each deliver it; the return to home does not deliver it again.
        assertEquals(2, PageScripts.all.count { it == plate })

        // Flash toggles where the camera has a torch; pinch zoom; the manual button (consent is remembered: no dialog).
        bridge.goCameraScanActivity()
        openScan().let { req = it.first; ctl = it.second }
        val camera = ctl.get().cameraPreview!!.camera
        click(ctl.get(), R.id.btn_flash)
        assertEquals("auto", camera.parameters.flashMode) // Robolectric's camera has no torch mode
        camera.parameters = camera.parameters.apply { shadowOf(this).setSupportedFlashModes("off", "torch") }
        click(ctl.get(), R.id.btn_flash)
        assertEquals("torch", camera.parameters.flashMode)
        camera.parameters = camera.parameters.apply { set("zoom-supported", "true"); set("max-zoom", "3"); zoom = 3 }
        val preview = ctl.get().cameraPreview!!
        preview.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f))
        preview.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150f))
        assertEquals(3, camera.parameters.zoom) // spreading at the maximum stays there
        preview.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 120f))
        assertEquals(2, camera.parameters.zoom)
        click(ctl.get(), R.id.btn_flash)
        assertEquals("off", camera.parameters.flashMode)
        click(ctl.get(), R.id.btn_manually)
        back(req, ctl)
        HomeHarness.waitFor { js() == "goManually()" }

        // "No plate": the camera takes a photo; the page gets an empty plate, then the photo at 1/10 size.
        bridge.goCameraScanActivity()
        openScan().let { req = it.first; ctl = it.second }
        click(ctl.get(), R.id.btn_no_car_card)
        HomeHarness.waitFor { ctl.get().isFinishing }
        back(req, ctl)
        HomeHarness.waitFor { js() == "setPlateNumber('')" }
        image().let { assertEquals("20x15", "${it.width}x${it.height}") }

        // Query mode: no manual button; the plate goes to goInCarRule.
        bridge.goQueryCarCard()
        openScan().let { req = it.first; ctl = it.second }
        assertEquals(View.GONE, ctl.get().findViewById<View>(R.id.btn_manually).visibility)
        frame(ctl.get())
        back(req, ctl)
        HomeHarness.waitFor { js() == "goInCarRule('京A12345')" }
    }
}
