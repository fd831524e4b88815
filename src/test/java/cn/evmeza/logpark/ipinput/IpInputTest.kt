package cn.evmeza.logpark.ipinput

import android.view.View
import android.widget.EditText
import cn.evmeza.logpark.BuildConfig
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.HomeHarness.app
import cn.evmeza.logpark.R
import cn.evmeza.logpark.home.HomeActivity
import cn.evmeza.logpark.utils.H5UrlResolver
import com.android.common.utils.getMMString
import com.android.common.utils.putMMString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IpInputTest {
    /**
     * The URL the home WebView last loaded, which shows whether a resume reloaded the saved
     * address.
     */
    private fun loaded(home: ActivityController<HomeActivity>) =
        shadowOf(HomeHarness.webView(home.get())).lastLoadedUrl

    @Test
    fun longPressTipEditsSavedAddressAndHomeReloadsIt() {
        putMMString("h5_host", "https://api.service.example/h5/")
        val home = HomeHarness.startHome()
        assertEquals("https://api.service.example/h5/", loaded(home))
        assertTrue(home.get().findViewById<View>(R.id.li_tip).performLongClick())
        val started = shadowOf(home.get()).nextStartedActivity
        assertEquals(IpInputActivity::class.java.name, started.component?.className)
        // Home is paused here so the later resume can pick up the new address.
        home.pause()
        val screen = Robolectric.buildActivity(IpInputActivity::class.java, started).setup().get()
        val edit = screen.findViewById<EditText>(R.id.edit_ip)
        assertEquals("api.service.example/h5", edit.text.toString())

        ShadowToast.reset()
        edit.setText("  ")
        screen.findViewById<View>(R.id.btn_ip_ok).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowToast.showedToast(app.getString(com.android.common.R.string.invalid_ip)))
        assertFalse(screen.isFinishing)
        // A blank address shows the invalid-address toast, keeps the screen open and leaves the
        // saved host untouched.
        assertEquals("https://api.service.example/h5/", getMMString("h5_host"))

        edit.setText(" localhost:8080/app ")
        screen.findViewById<View>(R.id.btn_ip_ok).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
        assertEquals("http://localhost:8080/app", getMMString("h5_host"))
        assertEquals("localhost:8080/app", getMMString("service_ip"))
        home.resume()
        assertEquals("http://localhost:8080/app", loaded(home))
    }

    @Test
    fun screenFallsBackToServiceIp() {
        putMMString("service_ip", "http://localhost:9000/")
        val screen = Robolectric.buildActivity(IpInputActivity::class.java).setup().get()
        // With no h5_host saved, the screen falls back to service_ip, shown without scheme or
        // trailing slash.
        assertEquals("localhost:9000", screen.findViewById<EditText>(R.id.edit_ip).text.toString())
    }

    @Test
    fun normalizeKeepsOrAddsSchemeAndRejectsEmpty() {
        assertEquals("http://localhost:8080", H5UrlResolver.normalize(" localhost:8080 "))
        assertEquals("https://localhost/a", H5UrlResolver.normalize("https://localhost/a"))
        assertEquals("HTTP://localhost", H5UrlResolver.normalize("HTTP://localhost"))
        assertEquals("", H5UrlResolver.normalize("   "))
    }

    @Test
    fun bridgeSetH5HostSavesValidAddressAndHomeReloadsIt() {
        val home = HomeHarness.startHome()
        val bridge = HomeHarness.bridge(home.get())
        bridge.setH5Host("  ")
        // Through the bridge a blank address is saved as "", and home then falls back to
        // BuildConfig.H5_HOST.
        assertEquals("", getMMString("h5_host"))
        home.pause().resume()
        assertEquals(BuildConfig.H5_HOST, loaded(home))
        bridge.setH5Host("api.service.example/h5")
        assertEquals("http://api.service.example/h5", getMMString("h5_host"))
        home.pause().resume()
        assertEquals("http://api.service.example/h5", loaded(home))
    }
}
