package cn.evmeza.logpark

import android.content.Intent
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import cn.evmeza.logpark.home.AndroidInterface
import cn.evmeza.logpark.home.HomeActivity
import com.android.common.utils.putMMBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import kotlinx.coroutines.cancel

/** Test helper: starts the app as the launcher does and plays the H5 page through the registered bridge. */
object HomeHarness {
    val app: CoreApplication get() = RuntimeEnvironment.getApplication() as CoreApplication

    /** No IZKC service on this machine unless a test binds one. */
    fun noDeviceServices() = shadowOf(app).declareActionUnbindable("com.zkc.aidl.all")

    private val launched = mutableListOf<Pair<CoreApplication, HomeActivity>>()

    /**
     * Builds HomeActivity; first stops the collectors of those earlier tests left open, which would still take
     * events from the shared PlateScanBus.
     */
    fun buildHome(intent: Intent?): ActivityController<HomeActivity> {
        // FileProvider caches its roots statically; each test has its own files dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        launched.removeAll { (owner, home) -> (owner !== app).also { if (it) home.lifecycleScope.coroutineContext.cancel() } }
        return Robolectric.buildActivity(HomeActivity::class.java, intent).also { launched += app to it.get() }
    }

    /** Starts HomeActivity from the launcher intent, keeping the controller; with [consented] the privacy consent is already stored. */
    fun startHome(consented: Boolean = true): ActivityController<HomeActivity> {
        noDeviceServices()
        if (consented) putMMBoolean("isShowPrivacyDialogAgree", true)
        return buildHome(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()
    }

    /** Launches HomeActivity as [startHome] does and runs what its start posted. */
    fun launchHome(consented: Boolean = true): HomeActivity =
        startHome(consented).get().also { ShadowLooper.idleMainLooper() }

    fun webView(home: HomeActivity): WebView = home.mAgentWeb.getWebCreator().webView

    fun bridge(home: HomeActivity) = shadowOf(webView(home)).getJavascriptInterface("android") as AndroidInterface

    /** The last script the app ran in the page, e.g. "setQRCode('abc')". */
    fun lastJs(home: HomeActivity): String? = shadowOf(webView(home)).lastEvaluatedJavascript

    /** Idles the main looper until [done] holds (work on Dispatchers.IO runs on real threads). */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}
