package cn.evmeza.logpark.home

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.utils.PhotoWatermarkStore
import com.android.common.dialog.PermissionDialog
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Job 10: the page asks for a photo; camera permission, the system camera, Glide, the watermark, showBitmapBase64. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
    private lateinit var homeCtl: ActivityController<HomeActivity>

    @After
    fun tearDown() {
        homeCtl.close()
        PhotoWatermarkStore.update("")
        Glide.tearDown()
    }

    /** Plays the system camera: writes a plain blue 400x300 JPEG to the requested uri; returns what the page shows. */
    private fun takePhoto(home: HomeActivity): Bitmap {
        ShadowLooper.idleMainLooper()
        val req = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.action)
        val uri = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        home.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 60, 120)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val before = HomeHarness.lastJs(home)
        shadowOf(home).receiveResult(req, Activity.RESULT_OK, Intent())
        HomeHarness.waitFor(15000) { HomeHarness.lastJs(home) != before }
        val js = HomeHarness.lastJs(home)!!
        assertTrue(js, js.startsWith("showBitmapBase64('data:image/jpeg;base64,"))
        val b = Base64.decode(js.substringAfter("base64,").substringBefore("'"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(b, 0, b.size)
    }

    /** Near-white pixels in the bottom-left corner, where the watermark goes. */
    private fun whiteInCorner(b: Bitmap) = (0 until 200).sumOf { x ->
        (b.height - 70 until b.height).count { y -> Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) > 200 }
    }

    @Test
    fun photoNeedsPermissionAndCarriesWatermarkOnlyWithMeta() {
        homeCtl = HomeHarness.startHome()
        val home = homeCtl.get()
        val bridge = HomeHarness.bridge(home)

        // Camera consent, then the camera permission is denied: PermissionDialog, no camera.
        bridge.goCameraActivity()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivityForResult.intent.action)
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        HomeHarness.waitFor { ShadowDialog.getLatestDialog() is PermissionDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(home).peekNextStartedActivityForResult())

        // Granted: the photo comes back as it was, without a watermark.
        shadowOf(HomeHarness.app).grantPermissions(Manifest.permission.CAMERA)
        bridge.goCameraActivity()
        val plain = takePhoto(home)
        assertEquals("400x300", "${plain.width}x${plain.height}")
        assertEquals(0, whiteInCorner(plain))

        // With watermark metadata the same photo carries white text in its bottom-left corner only.
        bridge.setPhotoWatermarkMeta("""{"parkName":"Park A","companyName":"Evmeza","captureTime":"2024-05-01 08:00"}""")
        bridge.goCameraActivity()
        val marked = takePhoto(home)
        assertTrue(whiteInCorner(marked) > 100)
        assertEquals(plain.getPixel(300, 40), marked.getPixel(300, 40))
    }
}
