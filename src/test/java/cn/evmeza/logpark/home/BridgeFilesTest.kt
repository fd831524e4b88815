package cn.evmeza.logpark.home

import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BridgeFilesTest {
    private val png = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT)
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Waits for the "download complete" dialog naming [name]; returns the saved file it shows. */
    private fun downloadedFile(name: Regex): File {
        var message = ""
        HomeHarness.waitFor {
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            message = dialog?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()
            message.startsWith("图片下载成功") && name.containsMatchIn(message)
        }
        return File(message.substringAfter("保存路径: ").trim())
    }

    @Test
    fun saveTextFileWritesFileAndReturnsJson() {
        val bridge = HomeHarness.bridge(HomeHarness.launchHome())
        val json = JSONObject(bridge.saveTextFile("班次报表\n合计 10 元", "shift"))
        assertTrue(json.getBoolean("success"))
        assertEquals("shift.txt", json.getString("fileName"))
        assertEquals("导出成功", json.getString("message"))
        val file = File(json.getString("path"))
        assertEquals(json.getString("dir"), file.parent)
        assertEquals("班次报表\n合计 10 元", file.readText())
    }

    @Test
    fun saveTextFileNameRulesAndEmptyContent() {
        val bridge = HomeHarness.bridge(HomeHarness.launchHome())
        val empty = JSONObject(bridge.saveTextFile("", "x"))
        assertFalse(empty.getBoolean("success"))
        assertEquals("内容为空", empty.getString("message"))
        assertFalse(empty.has("path"))

        assertEquals("r.csv", JSONObject(bridge.saveTextFile("a", "r.csv")).getString("fileName"))
        val auto = JSONObject(bridge.saveTextFile("a", ""))
        assertTrue(Regex("shift-report_\\d{8}_\\d{6}\\.txt").matches(auto.getString("fileName")))
        // only the name part is used: nothing is written outside the storage folder
        val outside = JSONObject(bridge.saveTextFile("b", "../up.log"))
        assertEquals("up.log", outside.getString("fileName"))
        assertEquals(auto.getString("dir"), File(outside.getString("path")).parent)
    }

    @Test
    fun downloadImageFromDataUrlAndHttp() {
        val home = HomeHarness.launchHome()
        val bridge = HomeHarness.bridge(home)
        bridge.downloadImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "plate.png")
        val plate = downloadedFile(Regex("plate\\.png"))
        assertArrayEquals(png, plate.readBytes())
        // "view file" hands the viewer a content uri it may read, not a file uri
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        val view = shadowOf(HomeHarness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(FileProvider.getUriForFile(home, "cn.evmeza.logpark.fileprovider", plate), view.data)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/img") { ex ->
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
            start()
        }
        // no name given: a timestamped name with the extension of the served type
        bridge.downloadImage("http://localhost:${server!!.address.port}/img", "")
        val saved = downloadedFile(Regex("IMG_\\d{8}_\\d{6}\\.png"))
        assertArrayEquals(png, saved.readBytes())
    }

    @Test
    fun downloadImageErrors() {
        val home = HomeHarness.launchHome()
        val bridge = HomeHarness.bridge(home)
        bridge.downloadImage("", "a.png")
        HomeHarness.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("图片URL不能为空", ShadowToast.getTextOfLatestToast())

        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        ShadowToast.reset()
        bridge.downloadImage("http://localhost:${server!!.address.port}/missing.png", "m.png")
        HomeHarness.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(home.getString(R.string.save_image_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing)
    }
}
