package cn.evmeza.logpark

import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import cn.evmeza.logpark.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): Robolectric plays Android, which creates CoreApplication and then opens the
 * manifest's launcher activity, as the launcher does; prints what the user sees.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as CoreApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(name) as Class<HomeActivity>, launch).setup().get()
        ShadowLooper.idleMainLooper()
        val webView = home.mAgentWeb.getWebCreator().webView
        println("application: ${app.javaClass.name}")
        println("launcher activity: $name")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        println("JS bridge 'android': ${shadowOf(webView).getJavascriptInterface("android")?.javaClass?.name}")
        println("privacy dialog showing: ${ShadowDialog.getLatestDialog()?.isShowing == true}")
    }
}
