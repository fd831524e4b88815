package cn.evmeza.logpark.home

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import cn.evmeza.logpark.BuildConfig
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.HomeHarness
import cn.evmeza.logpark.HomeHarness.app
import cn.evmeza.logpark.HomeHarness.bridge
import cn.evmeza.logpark.R
import cn.evmeza.logpark.ipinput.IpInputActivity
import com.android.common.utils.getMMBoolean
import com.android.common.utils.getMMString
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.sunmi.printerx.PrinterSdk
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    private val locale = Locale.getDefault()

    @After
    fun reset() {
        CoreApplication.mSunmiService = null
        CoreApplication.selectPrinter = null
        CoreApplication.mIzkcService = null
        CoreApplication.openSourceVoiceUtils = null
        Locale.setDefault(locale)
    }

    /** A device service that answers nothing: the id calls only ask whether one is there. */
    private inline fun <reified T> standIn(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    /** The update check may show its own dialog too (an update server running on this machine). */
    private fun privacyDialog(): Dialog? = ShadowDialog.getShownDialogs().filterIsInstance<PrivacyDialog>().lastOrNull()

    private val consentTip get() = app.getString(R.string.check_privacy_agreement)

    @Test
    fun launcherOpensHomeLoadingTheH5AddressWithBridge() {
        val home = HomeHarness.launchHome()
        assertTrue(home.findViewById<View>(R.id.li_tip).isShown)
        val web = HomeHarness.webView(home)
        assertTrue(web.isAttachedToWindow)
        assertEquals(BuildConfig.H5_HOST, shadowOf(web).lastLoadedUrl)
        assertNotNull(bridge(home))
        assertNull(privacyDialog()) // consent stored earlier

        // An uncaught exception is logged, then handed on to the handler set before, which ends the process.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            app.onCreate()
            val crash = IllegalStateException("crash")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun privacyDialogGatesIdsUntilAgreedAndNotAgreeCloses() {
        val first = HomeHarness.launchHome(consented = false)
        val refused = privacyDialog()!!
        assertTrue(refused.isShowing)
        refused.findViewById<View>(R.id.btnNotAgree).performClick()
        assertFalse(refused.isShowing)
        assertTrue(first.isFinishing)

        CoreApplication.openSourceVoiceUtils = null
        val home = HomeHarness.launchHome(consented = false)
        val dialog = privacyDialog()!!
        assertTrue(dialog !== refused && dialog.isShowing)
        val licence = app.resources.openRawResource(R.raw.open_user_license).bufferedReader().use { it.readText() }
        assertEquals(licence, shadowOf(dialog.findViewById<WebView>(R.id.privacyWebview)).lastLoadDataWithBaseURL.data)
        // before consent: every id call refused with a tip; device services not started
        val ids = bridge(home)
        for (call in listOf(ids::getDeviceUniqueId, ids::getDeviceId, ids::getDeviceFingerPrint,
            ids::getSunmiDeviceSN, ids::getPrinterIdentifier)) {
            ShadowToast.reset()
            assertEquals("", call())
            ShadowLooper.idleMainLooper()
            assertTrue(ShadowToast.showedToast(consentTip))
        }
        assertNull(CoreApplication.openSourceVoiceUtils)

        ShadowToast.reset()
        dialog.findViewById<View>(R.id.btnAgree).performClick() // box not ticked
        assertTrue(ShadowToast.showedToast(consentTip))
        assertTrue(dialog.isShowing)
        assertFalse(getMMBoolean("isShowPrivacyDialogAgree"))

        dialog.findViewById<CheckBox>(R.id.cb_checkbox).performClick()
        dialog.findViewById<View>(R.id.btnAgree).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)
        assertTrue(getMMBoolean("isShowPrivacyDialogAgree"))
        assertNotNull(CoreApplication.openSourceVoiceUtils) // initializeAfterPrivacyConsent ran
        assertTrue(ids.getDeviceFingerPrint().isNotEmpty())
    }

    @Test
    fun deviceIdsAnswerFromTheirSources() {
        val ids = bridge(HomeHarness.launchHome())
        // no usable ANDROID_ID nor serial: the fingerprint, kept across calls
        val fp = ids.getDeviceFingerPrint()
        assertTrue(fp.isNotEmpty())
        assertEquals(fp, ids.getDeviceFingerPrint())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(fp, ids.getDeviceUniqueId())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        assertEquals("a1b2c3d4", ids.getDeviceUniqueId())
        assertEquals("a1b2c3d4", ids.getDeviceId())

        // printer kinds, without a device serial
        assertEquals("", ids.getSunmiDeviceSN())
        assertEquals("BLUETOOTH:00:11:22:33:44:55", ids.getPrinterIdentifier()) // no mac saved: the default
        CoreApplication.selectMac = "AA:BB:CC:DD:EE:01"
        assertEquals("BLUETOOTH:AA:BB:CC:DD:EE:01", ids.getPrinterIdentifier())
        CoreApplication.mIzkcService = standIn<IZKCService>()
        assertEquals("IZKC_ID:IZKC", ids.getPrinterIdentifier())
        CoreApplication.mSunmiService = standIn<SunmiPrinterService>()
        assertEquals("SUNMI_SN:SUNMI_V2", ids.getPrinterIdentifier())
        CoreApplication.selectPrinter = standIn<PrinterSdk.Printer>()
        assertEquals("SUNMI_SN:SUNMI_V2S", ids.getPrinterIdentifier())
        ShadowBuild.setSerial("V2S0001")
        assertEquals("V2S0001", ids.getSunmiDeviceSN())
        assertEquals("SUNMI_SN:V2S0001", ids.getPrinterIdentifier())
    }

    @Test
    fun setLocalePersistsAndNextActivityUsesIt() {
        val ids = bridge(HomeHarness.launchHome())
        ids.setLocale("en")
        ids.setLocale("") // ignored
        assertEquals("en", getMMString("app_locale"))
        // the system hands the app its own language again: the saved one still wraps the next activity
        app.resources.updateConfiguration(Configuration(app.resources.configuration).apply { setLocale(Locale.CHINA) }, null)
        Locale.setDefault(Locale.CHINA)
        val next = Robolectric.buildActivity(IpInputActivity::class.java).setup().get()
        assertEquals("en", next.resources.configuration.locales[0].language)
    }

    @Test
    fun dialPhoneOpensDialerWithDigitsAndPlusOnly() {
        val home = HomeHarness.launchHome()
        while (shadowOf(home).nextStartedActivity != null) Unit
        bridge(home).dialPhone("abc-")
        bridge(home).dialPhone("+86 (138) 0013-8000;x")
        ShadowLooper.idleMainLooper()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+8613800138000", dial.dataString)
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
