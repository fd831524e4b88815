/*
 * Hosts the H5 page in an AgentWeb WebView and connects it to native features. A JavaScript object
 * named "android" turns WebType requests into QR scans, plate scans, camera requests, a loading
 * overlay, text-to-speech and Bluetooth printing. Results go back to the page through quickCallJs,
 * posted onto the WebView's message queue. Plate results arrive two ways: activity-result
 * launchers, and PlateScanBus flows or pending values that are consumed again on every resume.
 * ViewModel flows are collected in lifecycleScope, and onResume reloads the page when the resolved
 * H5 address changes. The storage-permission helpers check, request, explain and log diagnostics
 * about the log directories.
 */
package cn.evmeza.logpark.home

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import androidx.activity.viewModels
import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.R
import cn.evmeza.logpark.bluetooth.BlueToothActivity
import cn.evmeza.logpark.camera.BitmapByteBinder
import cn.evmeza.logpark.camera.BitmapDataBinder
import cn.evmeza.logpark.camera.CameraScanActivity
import cn.evmeza.logpark.camera.PlateScanBus
import cn.evmeza.logpark.camera.ZXingQRCodeActivity
import cn.evmeza.logpark.databinding.ActivityIndexBinding
import cn.evmeza.logpark.ipinput.IpInputActivity
import cn.evmeza.logpark.ipinput.WebType
import cn.evmeza.logpark.utils.AppLogger
import cn.evmeza.logpark.utils.H5UrlResolver
import cn.evmeza.logpark.utils.LogViewerActivity
import cn.evmeza.logpark.utils.PermissionDiagnostics
import cn.evmeza.logpark.utils.PermissionTestUtils
import cn.evmeza.logpark.utils.StoragePermissionHelper
import cn.evmeza.logpark.webview.BaseWebviewActivity
import com.android.common.app.BaseApplication
import com.android.common.utils.AppUtil
import com.android.common.utils.getMMBoolean
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.lazy.library.logging.Logcat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * mAgentWeb is assigned in initData from getAgentWeb. Every JavaScript call, file chooser and URL
 * reload goes through it, so those paths expect initData to have run first.
 */
class HomeActivity : BaseWebviewActivity() {

    companion object {
        /**
         * Wait in milliseconds between accepting a plate frame in schedulePlateBitmap and passing
         * it to vm.getPlateBitmap.
         */
        internal const val PLATE_IMAGE_DELAY_MS = 120L
        /**
         * onRequestPermissionsResult only reacts to results carrying this code. Both
         * requestPermissions calls in this class use it.
         */
        private const val STORAGE_PERMISSION_REQUEST_CODE = 1001
        /**
         * Lives in the companion, so one value is shared by every instance in the process and
         * survives activity recreation. It is set to true on a detected permanent denial or once
         * permissions are confirmed. It is reset to false on every permission result.
         */
        private var hasCheckedPermissions = false
        /**
         * Delay in milliseconds before each cameraData2 value is handed to the page's cameraData2
         * function.
         */
        internal const val PLATE_BASE64_INJECT_DELAY_MS = 32L

    }

    internal val vm by viewModels<HomeVM>()
    
    /**
     * The first access inflates the layout and also calls setContentView. Whatever touches vb
     * first is therefore what puts the layout on screen. getAgentWeb reads vb.frameRoot, so the
     * content view exists before the WebView is attached.
     */
    internal val vb by lazy { ActivityIndexBinding.inflate(layoutInflater).also { setContentView(it.root) } }
    /**
     * Created on first use. setApkCheck wires its download and install callbacks before any update
     * result is collected.
     */
    internal val updateDialog by lazy { UpdateDialog(this) }

    /**
     * The first lambda finishes the activity when consent is refused. The second starts the
     * deferred application setup. The as? cast turns that setup call into a no-op when the
     * application is not a CoreApplication.
     */
    private val privacyDialog by lazy {
        PrivacyDialog(this, {
            finish()
        }, {
            (application as? CoreApplication)?.initializeAfterPrivacyConsent()
        })
    }
    
    // 混合权限获取助手
    private val storagePermissionHelper by lazy {
        // Built lazily with this activity. It is first touched when initStoragePermission asks it
        // to check and request.
        StoragePermissionHelper(this)
    }

    /** 文件选择回调（用于上传等） */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    
    // 系统TTS实例
    private var systemTTS: TextToSpeech? = null
    /**
     * Becomes true only inside the TextToSpeech init callback on SUCCESS, and goes back to false
     * in onDestroy. playVoiceWithSystemTTS refuses to speak while it is false.
     */
    private var isSystemTTSReady = false

    /**
     * Download requests from the dialog go to vm.downLoadFile with the URL and file name. A
     * finished file is handed to AppUtil.installApk.
     */
    private fun setApkCheck() {
        updateDialog.infoCallback = { url, fileName ->
            vm.downLoadFile(url, fileName)
        }
        updateDialog.goInstallCallback = { file ->
            AppUtil.installApk(file)
        }
    }

    /**
     * Holds the URL of the last page that finished loading, or an empty string before the first
     * finish. isWebViewCanGoBack reads it.
     */
    private var currentLoadingUrl: String = ""
    /**
     * Baseline that onResume compares against the freshly resolved address. It stays empty until
     * getAgentWeb runs, and onResume skips any reload while it is empty.
     */
    private var lastLoadedH5: String = ""

    /**
     * H5 入口地址。
     * 每次 onResume 用 [H5UrlResolver.resolve] 对比；若地址变化则 `loadUrl` 刷新。
     */
    private val loadUrl by lazy {
        // Resolved once, on first access inside getAgentWeb. Later address changes are picked up
        // only by the comparison in onResume, never through this value.
        H5UrlResolver.resolve()
    }


    /**
     * The order matters. The WebView is built, then the collectors start, then the version check
     * waits for STARTED, then the JavaScript bridge is added, and the privacy check runs last.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // getAgentWeb already starts loading loadUrl through go(), so the settings below are
        // applied to a WebView that is loading.
        mAgentWeb = getAgentWeb()
        
        // 设置WebView的超滚动模式为不允许超滚动
        mAgentWeb.getWebCreator()?.webView?.overScrollMode = View.OVER_SCROLL_NEVER
        
        // 配置WebView设置
        mAgentWeb.getWebCreator()?.webView?.settings?.apply {
            // 启用本地存储
            domStorageEnabled = true
            // 启用JavaScript
            javaScriptEnabled = true
            // 启用图片加载
            loadsImagesAutomatically = true
            // 启用宽视口
            useWideViewPort = true
            // 适应屏幕
            loadWithOverviewMode = true
            // 混合内容模式（允许HTTP和HTTPS混合）
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        
        // By this point loadUrl has already been resolved inside getAgentWeb, so this logs the
        // address that was actually loaded.
        AppLogger.i("HomeActivity", "页面启动 H5=$loadUrl")
        AppLogger.systemEvent("HomeActivity", "页面初始化", "用户进入主页面")
        // The tip starts fully opaque. onPageFinished fades it to 0 and then hides it.
        vb.liTip.alpha = 1.0f
        // A long press opens the address input screen. Returning true consumes the long click.
        // When the user returns, onResume compares the resolved address and reloads if it changed.
        vb.liTip.setOnLongClickListener {
            startActivity(Intent(this, IpInputActivity::class.java))
            true
        }
        
        // 初始化系统TTS
        initSystemTTS()
        
        setApkCheck()

        // Collected in lifecycleScope without repeatOnLifecycle, so plates emitted while the
        // activity is stopped are still handled until it is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            PlateScanBus.plate.collect(PlateNumberCollector(this@HomeActivity))
        }
        // Runs for the same whole-lifetime span as the plate collector, on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            PlateScanBus.frame.collect(PreviewFrameCollector(this@HomeActivity))
        }

        // Each value is delivered to the page's cameraData2 function after a 32 ms post. Posting
        // keeps the JavaScript call on the WebView's queue.
        lifecycleScope.launch(Dispatchers.Main) {
            vm.cameraData2.collect { data ->
                postToWebView(PLATE_BASE64_INJECT_DELAY_MS) {
                    callJs("cameraData2", data)
                }
            }
        }

        // Each child collector below is cancelled when the activity stops and restarted when it
        // starts again. Values these flows emit while the activity is stopped are not seen here.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // The pair is destructured into the printing flag and the test flag. When
                    // printing ends with the test flag set, the Bluetooth scan screen is opened so
                    // a printer can be chosen.
                    vm.isPrinting.collect { (isPrinting, isPrinterTest) ->
                        vb.root.post {
                            if (isPrinting) {
                                vb.printLoading.visibility = View.VISIBLE
                            } else {
                                vb.printLoading.visibility = View.GONE
                                if (isPrinterTest) {
                                    lunchBluetoothScan()
                                }
                            }
                        }
                    }
                }
                launch { collectCameraData() }
                launch { collectProgress() }
                launch { collectUpdateResult() }
                launch { collectPrintData() }
                launch { vm.succApk.collect(DownloadedApkCollector(this@HomeActivity)) }
                // Each failure message is shown as a short toast.
                launch { vm.checkFailed.collect { AppUtil.toastS(it) } }
            }
        }
        // 版本检查只做一次，在上面的收集开始后进行（这些流不缓存，无人收集时的结果会丢失）
        lifecycleScope.launch { withStarted { vm.getApkVersion() } }

        // The page reaches this bridge as the JavaScript object "android". The UI-touching
        // branches wrap their work in runOnUiThread, which keeps them correct whatever thread
        // AndroidInterface invokes the lambda on.
        mAgentWeb.jsInterfaceHolder.addJavaObject(
            "android",
            AndroidInterface { type: WebType, data: String ->
                AppLogger.userAction("HomeActivity", "JavaScript调用，类型: ${type.name}, 数据: $data")
                Logcat.d("---> AndroidInterface Type ${type.name}  data $data")
                // WebTypes without a branch fall into the empty else and are ignored.
                when (type) {
                    // The result is handled by goQRCodeScan, which passes only a non-empty
                    // scan_result to the page's setQRCode.
                    WebType.QRCodeScan -> {
                        AppLogger.userAction("HomeActivity", "二维码扫描，用户触发二维码扫描")
                        AppLogger.i("HomeActivity", "使用ZXing进行二维码扫描")
                        // 使用ZXing PreView影像抓取解码
                        goQRCodeScan.launch(Intent(this, ZXingQRCodeActivity::class.java))
                    }

                    // Launched without extras. Unless the result comes back marked goManually,
                    // query or take_picture, goScanLauncher treats it as a recognised plate.
                    WebType.CameraScan -> {
                        // 车牌识别  参数 null
                        goScanLauncher.launch(Intent(this, CameraScanActivity::class.java))
                    }

                    WebType.GoCamera -> {
                        AppLogger.userAction("HomeActivity", "相机拍照，用户请求打开相机")
                        vm.goCameraActivity()
                    }

                    // The scan screen receives type=query. When the result comes back with type
                    // query, goScanLauncher calls goInCarRule instead of setPlateNumber.
                    WebType.CameraSanExtra -> {
                        // 车牌识别  参数是二维码
                        goScanLauncher.launch(
                            Intent(
                                this,
                                CameraScanActivity::class.java
                            ).apply {
                                putExtra("type", "query")
                            }
                        )
                    }

                    // Both types share one branch, and the chosen type alone decides between
                    // VISIBLE and GONE.
                    WebType.ShowLoading, WebType.HideLoading -> {
                        runOnUiThread {
                            AppLogger.d("HomeActivity", "打印加载状态变更，显示: ${type == WebType.ShowLoading}")
                            vb.printLoading.visibility =
                                if (type == WebType.ShowLoading) View.VISIBLE else View.GONE
                        }
                    }

                    WebType.PlayVoice -> {
                        // 语音播放 - 使用系统TTS
                        runOnUiThread {
                            // TextUtils.isEmpty returns true for null and for "", so blank
                            // requests never reach the speech engine.
                            if (!TextUtils.isEmpty(data)) {
                                AppLogger.userAction("HomeActivity", "语音播放，播放内容: $data")
                                playVoiceWithSystemTTS(data)
                            }
                        }
                    }

                    // Hopped to the UI thread because doBluePrint changes printLoading directly.
                    WebType.BluePrintTextTest, WebType.BluePrintText -> {
                        // 蓝牙打印
                        runOnUiThread {
                            AppLogger.userAction("HomeActivity", "蓝牙打印，测试模式: ${type == WebType.BluePrintTextTest}")
                            doBluePrint(type == WebType.BluePrintTextTest, data)
                        }
                    }

                    else -> {
                    }
                }
            }
        )

        // Runs after the bridge and collectors are set up. Consent either shows the dialog or
        // starts the application setup at once.
        checkIfShowPrivacyDialog()
    }

    /**
     * 先判断权限状态再决定是否请求
     */
    private fun initStoragePermission() {
        // 先检查是否已经被永久拒绝
        if (isPermissionPermanentlyDenied()) {
            AppLogger.w("HomeActivity", "存储权限被永久拒绝，跳过权限请求")
            // Marking the check as done here shares that state process-wide through the companion
            // flag.
            hasCheckedPermissions = true
            return
        }
        
        // 使用混合工具类的checkAndRequestPermission方法
        storagePermissionHelper.checkAndRequestPermission()
    }
    
    /**
     * 检查权限是否被永久拒绝
     */
    private fun isPermissionPermanentlyDenied(): Boolean {
        // A permission counts as denied here when it is not granted and the system reports no
        // rationale to show. Any true result also shows the settings dialog as a side effect.
        // Below Android 6 the result is always false. Any exception is logged and returns false.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    val permissions = arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO,
                        android.Manifest.permission.READ_MEDIA_AUDIO
                    )
                    
                    // On Android 13+, one matching media permission out of the three is enough to
                    // return true.
                    val anyDenied = permissions.any { permission ->
                            !shouldShowRequestPermissionRationale(permission) &&
                            checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    }
                    
                    if (anyDenied) {
                        // 如果用户选择了"不再询问"，显示设置引导
                        showPermanentlyDeniedDialog()
                    }
                    
                    return anyDenied
                } else {
                    // Before Android 13, only WRITE_EXTERNAL_STORAGE is examined.
                    val wasDenied = !shouldShowRequestPermissionRationale(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    if (wasDenied) {
                        // 如果用户选择了"不再询问"，显示设置引导
                        showPermanentlyDeniedDialog()
                    }
                    
                    return wasDenied
                }
            }
            return false
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "检查权限永久拒绝状态失败", e)
            false
        }
    }
    
    /**
     * 显示权限被永久拒绝的对话框
     */
    private fun showPermanentlyDeniedDialog() {
        // On Android 13+ the media wording is used, otherwise the storage wording. Both are
        // formatted with the app name string.
        val message = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getString(R.string.permission_rationale_media, getString(com.android.common.R.string.app_name))
        } else {
            getString(R.string.permission_rationale_storage, getString(com.android.common.R.string.app_name))
        }
        
        // Cannot be dismissed by back or outside touch. Only the two buttons close it, and the
        // positive one opens this app's settings page.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.storage_permission_needed))
            .setMessage(message)
            .setPositiveButton(getString(R.string.go_to_settings)) { _, _ ->
                openAppSettings()
            }
            .setNegativeButton(getString(R.string.later)) { _, _ ->
                AppLogger.w("HomeActivity", "用户选择稍后处理永久拒绝的权限")
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 初始化系统TTS
     */
    private fun initSystemTTS() {
        // Engine setup is asynchronous. isSystemTTSReady stays false until the listener reports
        // SUCCESS, and a failing constructor is only logged.
        try {
            systemTTS = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    isSystemTTSReady = true
                    // Speech language is set to Chinese only after a successful init. A failed
                    // init leaves the engine unconfigured and the ready flag false.
                    systemTTS?.language = Locale.CHINESE
                    // 设置音频输出到扬声器
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    // Media usage with speech content routes playback through the media stream.
                    systemTTS?.setAudioAttributes(audioAttributes)
                    AppLogger.i("HomeActivity", "系统TTS初始化成功(扬声器+中文)")
                } else {
                    AppLogger.w("HomeActivity", "系统TTS初始化失败，状态: $status")
                }
            }
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "系统TTS初始化异常", e)
        }
    }

    /**
     * 使用系统TTS播放语音
     */
    private fun playVoiceWithSystemTTS(text: String) {
        try {
            if (isSystemTTSReady && systemTTS != null) {
                // QUEUE_FLUSH drops whatever is still speaking or queued, so the latest PlayVoice
                // request always wins. The utterance id is the fixed "system_tts".
                systemTTS?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "system_tts")
                AppLogger.i("HomeActivity", "系统TTS播放成功: $text")
            } else {
                // Requests made before init finishes are dropped, not queued for later.
                AppLogger.w("HomeActivity", "系统TTS未就绪，无法播放语音")
            }
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "系统TTS播放失败", e)
        }
    }

    /**
     * 检查是否具有必要的权限
     */
    private fun haveNecessaryPermission(): Boolean {
        // On Android 12+ (S) only BLUETOOTH_SCAN is checked. On older versions only
        // ACCESS_FINE_LOCATION is checked.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_SCAN
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 启动蓝牙扫描Activity
     */
    private fun lunchBluetoothScan() {
        // Starts BlueToothActivity from whatever activity BaseApplication reports as current,
        // which need not be this one. When it reports null, nothing happens.
        BaseApplication.getCurrentActivity()?.let { activity ->
            activity.startActivity(Intent(activity, BlueToothActivity::class.java))
        }
    }

    /**
     * 执行蓝牙打印
     */
    private fun doBluePrint(isPrinterTest: Boolean, data: String) {
        // Printing needs both an enabled adapter and the scan permission. When either is missing,
        // the overlay is hidden at once, and in test mode the scan screen opens so the user can
        // connect.
        if (isOpenBluetooth() && haveNecessaryPermission()) {
            // The completion lambda hides the overlay and, for a test print, opens the Bluetooth
            // scan screen.
            vm.blueToothPrint(data) {
                vb.printLoading.visibility = View.GONE
                if (isPrinterTest) {
                    lunchBluetoothScan()
                }
            }
        } else {
            vb.printLoading.visibility = View.GONE
            if (isPrinterTest) {
                lunchBluetoothScan()
            }
        }
    }

    /**
     * 检查蓝牙是否开启
     */
    private fun isOpenBluetooth(): Boolean {
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
        // A null adapter means the device has no Bluetooth, which is reported the same as
        // disabled.
        return if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            false
        } else {
            bluetoothAdapter.isEnabled
        }
    }

    /**
     * 配置WebView设置
     */
    override fun getAgentWeb(): AgentWeb {
        // 创建WebView
        val webView = WebView(this)

        // Recorded before go() so onResume has a non-empty baseline to compare against from the
        // first resume.
        lastLoadedH5 = loadUrl
        
        // The WebView created above is handed to AgentWeb and attached under vb.frameRoot, filling
        // it in both directions.
        val agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                vb.frameRoot,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            )
            .useDefaultIndicator()
            .setWebView(webView)
            .setWebViewClient(object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // With no request URL, false lets the WebView load normally.
                    val url = request?.url?.toString() ?: return false
                    // tel:, intent: and market: URLs are taken out of the WebView. Everything else
                    // follows the default handling.
                    if (handleExternalUrl(url)) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Logcat.d("onPageFinished", "onPageFinished" + " url is " + url)
                    // A null URL is stored as "", which makes isWebViewCanGoBack return false.
                    currentLoadingUrl = url ?: ""
                    // The fade runs only while the tip is still visible: a 1000 ms start delay, an
                    // 800 ms fade to 0, then GONE. Later page finishes skip this because the tip
                    // is already GONE.
                    if (vb.liTip.visibility == View.VISIBLE)
                        vb.liTip.animate()
                            .alpha(0F)
                            .setStartDelay(1000L)
                            .setDuration(800)
                            .withEndAction {
                                vb.liTip.visibility = View.GONE
                            }
                }
            })
            .setWebChromeClient(object : WebChromeClient() {
                // Only one file request can be pending. An unanswered earlier callback is
                // completed with null before being replaced, so the page is not left waiting on
                // it.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    return try {
                        fileChooserCallback?.onReceiveValue(null)
                        fileChooserCallback = filePathCallback

                        // The page's own chooser intent is preferred. If building it throws, the
                        // fallback is an openable GET_CONTENT for any type, and multiple selection
                        // is allowed only in MODE_OPEN_MULTIPLE.
                        val intent = if (fileChooserParams != null) {
                            try {
                                fileChooserParams.createIntent()
                            } catch (e: Exception) {
                                Intent(Intent.ACTION_GET_CONTENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "*/*"
                                    putExtra(
                                        Intent.EXTRA_ALLOW_MULTIPLE,
                                        fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                                    )
                                }
                            }
                        } else null

                        // The outcome is delivered through fileChooserLauncher, which answers the
                        // stored callback.
                        fileChooserLauncher.launch(intent)
                        true
                    } catch (e: Exception) {
                        // On failure the page's callback is answered with null and false is
                        // returned, telling the WebView the chooser was not shown.
                        AppLogger.e("HomeActivity", "打开文件选择器失败", e)
                        try {
                            filePathCallback?.onReceiveValue(null)
                        } catch (ignore: Exception) {
                        }
                        false
                    }
                }
            })
            .createAgentWeb()
            .ready()
            .go(loadUrl)


        return agentWeb
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. Branches are checked in order: data goManually, then type query, then
     * type take_picture, and otherwise a recognised plate.
     */
    private val goScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data?.getStringExtra("data")
                val type = result.data?.getStringExtra("type")
                // Checked on data before any type test, so goManually wins even when type is
                // query.
                if ("goManually" == data) {
                    postCallJs("goManually")
                } else if ("query" == type) {
                    // 进场规则：不再将图片发给网页端
                    PlateScanBus.consumePendingPlate()
                    PlateScanBus.disableFrameDelivery()
                    postCallJs("goInCarRule", data)
                } else if ("take_picture" == type) {
                    // The bitmap may be null when the binder is missing or of another type.
                    // ScanPlateCallback is built and invoked on the WebView's queue either way.
                    val bitmap = (result.data?.extras?.getBinder("img") as? BitmapDataBinder)?.bp
                    postToWebView {
                        ScanPlateCallback(this, bitmap)()
                    }
                } else {
                    // 车牌识别回调：回调 JS setPlateNumber，并调度最后一帧图片
                    deliverPlateNumber(data.orEmpty())

                    // The binder carries the raw frame bytes plus width and height.
                    // schedulePlateBitmap accepts each frame only once.
                    val plateImg = result.data?.extras?.getBinder("img") as? BitmapByteBinder
                    if (plateImg != null) {
                        schedulePlateBitmap(plateImg.byteArray, plateImg.imgWidth, plateImg.imgHeight)
                    }
                }
            }
        }

    private val goQRCodeScan =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only a RESULT_OK with a non-empty scan_result reaches the page. This call goes
                // straight to quickCallJs without posting.
                result.data?.getStringExtra("scan_result")?.also {
                    if (it.isNotEmpty()) {
                        mAgentWeb.jsAccessEntrace.quickCallJs("setQRCode", it)
                    }
                }
            }
        }

    /** 文件选择结果：多选取 clipData，单选取 data，取消时回传 null */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            try {
                val callback = fileChooserCallback
                // The field is cleared before answering, so a late or repeated result cannot
                // answer the same callback twice. Without a stored callback, the result is
                // dropped.
                fileChooserCallback = null
                if (callback == null) {
                    return@registerForActivityResult
                }
                // On RESULT_OK, clipData (multiple picks) takes precedence over data (a single
                // pick). An OK with neither yields an empty array rather than null. Any other
                // result code answers null, which the WebView treats as cancelled.
                if (result.resultCode == RESULT_OK) {
                    val data = result.data
                    var uris: Array<Uri>? = null
                    if (data?.clipData != null) {
                        val itemCount = data.clipData!!.itemCount
                        // For example, three picked files give an array of three URIs in clipData
                        // order.
                        uris = Array(itemCount) { i -> data.clipData!!.getItemAt(i).uri }
                    } else if (data?.data != null) {
                        uris = arrayOf(data.data!!)
                    }
                    callback.onReceiveValue(uris ?: arrayOf())
                } else {
                    callback.onReceiveValue(null)
                }
            } catch (e: Exception) {
                AppLogger.e("HomeActivity", "处理文件选择结果失败", e)
            }
        }

    private fun checkIfShowPrivacyDialog() {
        // The stored flag defaults to false. Until consent has been recorded, every launch shows
        // the dialog; afterwards the application setup runs directly.
        if (!getMMBoolean("isShowPrivacyDialogAgree", false)) {
            privacyDialog.show()
        } else {
            (application as? CoreApplication)?.initializeAfterPrivacyConsent()
        }
    }

    private fun forceRefreshPermissionStatus() {
        // Exceptions from the helper are logged and swallowed, so the caller never sees a failure.
        try {
            // 强制重新检查权限状态
            StoragePermissionHelper.forceCheckStoragePermission(this)
            AppLogger.i("HomeActivity", "权限状态已强制刷新")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "强制刷新权限状态失败", e)
        }
    }

    /**
     * Once the flag is set, a still-valid check returns early. A lost permission clears the flag
     * and falls through to a full diagnosis and request.
     */
    private fun checkAndRequestPermissionsIfNeeded() {
        // 如果已经检查过权限，再次检查权限状态
        if (hasCheckedPermissions) {
            // 检查权限是否仍然有效
            if (checkStoragePermissions()) {
                AppLogger.i("HomeActivity", "权限状态仍然有效，无需重新检查")
                return
            } else {
                AppLogger.w("HomeActivity", "权限状态已变化，重新检查")
                hasCheckedPermissions = false // 重置标志，重新检查
            }
        }

        // 记录当前权限状态
        logCurrentPermissionStatus()

        // 检查存储权限
        if (!checkStoragePermissions()) {
            AppLogger.w("HomeActivity", "存储权限未授予，开始请求权限")
            // From here the outcome arrives later through onRequestPermissionsResult, and the flag
            // stays false until then.
            requestStoragePermissions()
        } else {
            AppLogger.i("HomeActivity", "存储权限已授予，初始化日志系统")
            // 重新初始化日志系统
            reinitializeLogSystem()
            // The flag is set only when permissions were confirmed during this call.
            hasCheckedPermissions = true
        }
    }

    // 添加一个按钮来打开日志管理界面
    private fun addLogManagerButton() {
        // 检查按钮是否已存在，避免重复创建
        val existingButton = findViewById<Button>(android.R.id.button1)
        // Any Button in the activity's view tree with android.R.id.button1 counts as already
        // present, so repeated calls add at most one button.
        if (existingButton != null) {
            return // 按钮已存在，直接返回
        }

        // Takes android.R.id.button1 as its id so that the lookup above can find it again.
        val button = Button(this).apply {
            id = android.R.id.button1
            text = getString(R.string.log_management)
            setOnClickListener {
                AppLogger.userAction("HomeActivity", "日志管理，用户点击日志管理按钮")
                startActivity(Intent(this@HomeActivity, LogViewerActivity::class.java))
            }
        }
        vb.frameRoot.addView(button, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Pinned to the top-end corner of frameRoot. The margins are raw pixels (100 top, 20
            // right), not density-scaled.
            gravity = Gravity.END or Gravity.TOP
            topMargin = 100
            rightMargin = 20
        })
    }

    /**
     * 在 WebView 所在线程调度执行
     * @param delayMs 延迟时间（毫秒）
     */
    internal fun postToWebView(delayMs: Long = 0, action: () -> Unit) {
        // Any failure to reach the WebView falls back to the root view. Both targets post to the
        // main thread's queue.
        val target = try { mAgentWeb.getWebCreator()?.webView } catch (_: Exception) { null }
        if (target == null) {
            // For example, a delay of 32 uses postDelayed, while 0 or a negative delay uses a
            // plain post.
            if (delayMs > 0) vb.root.postDelayed({ action() }, delayMs) else vb.root.post { action() }
            return
        }
        if (delayMs > 0) target.postDelayed({ action() }, delayMs) else target.post { action() }
    }

    /** 安全调用 quickCallJs：将 null 转换为 ""，避免空指针崩溃 */
    fun callJs(method: String, vararg args: String?) {
        // Null arguments become "". For example, callJs("goInCarRule", null) calls
        // quickCallJs("goInCarRule", "").
        val safeArgs = args.map { it ?: "" }.toTypedArray()
        mAgentWeb.jsAccessEntrace.quickCallJs(method, *safeArgs)
    }

    private fun postCallJs(method: String, vararg args: String?) {
        // Defers the call through postToWebView with no delay instead of calling the page from the
        // current stack.
        postToWebView { callJs(method, *args) }
    }

    /**
     * 将识别到的车牌号回调给 H5：setPlateNumber(plate)
     */
    fun deliverPlateNumber(plateNo: String) {
        // Empty plates are never sent, so the page only sees real values.
        if (plateNo.isEmpty()) return
        postToWebView { callJs("setPlateNumber", plateNo) }
    }

    /**
     * 调度车牌图片帧（带宽高）的缩略图处理，同一帧只调度一次，
     * 延迟后交给 ViewModel 生成图片。
     */
    fun schedulePlateBitmap(bytes: ByteArray?, width: Int, height: Int) {
        // Frames with missing bytes or a non-positive width or height are ignored before the
        // once-only gate is touched.
        if (bytes == null || bytes.isEmpty() || width <= 0 || height <= 0) return
        // When the bus refuses a second scheduling, the frame is dropped, so only one thumbnail
        // job is queued per accepted frame.
        if (!PlateScanBus.tryScheduleFrameOnce()) {
            AppLogger.d("HomeActivity", "缩略图已调度，跳过重复处理")
            return
        }
        AppLogger.d("HomeActivity", "调度缩略图编码: ${width}x${height}, bytes=${bytes.size}")
        // After 120 ms, vm.getPlateBitmap runs on the main thread with the original bytes and
        // size.
        vb.root.postDelayed({
            vm.getPlateBitmap(bytes, width, height)
        }, PLATE_IMAGE_DELAY_MS)
    }

    /** onResume 时消费待处理的车牌号与图片帧 */
    private fun consumePlateScanPending() {
        // Whatever the bus hands back is delivered the same way as a live result: the plate
        // through setPlateNumber, and the frame through the once-only scheduler.
        PlateScanBus.consumePendingPlate()?.let { pending ->
            AppLogger.d("HomeActivity", "onResume 消费 pending 车牌: $pending")
            deliverPlateNumber(pending)
        }
        PlateScanBus.consumePendingFrame()?.let { frame ->
            AppLogger.d("HomeActivity", "onResume 消费 pending 帧: ${frame.width}x${frame.height}")
            schedulePlateBitmap(frame.bytes, frame.width, frame.height)
        }
    }

    /**
     * Returns true for URLs it takes over, so the WebView will not load them, and false for all
     * others. A failed launch is logged but still returns true.
     */
    private fun handleExternalUrl(url: String): Boolean {
        try {
            when {
                // Phone dialer link: tel:
                url.startsWith("tel:") -> {
                    // ACTION_DIAL only opens the dialer with the number filled in. It places no
                    // call.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                }
                // intent: / market: links are intercepted and not loaded by the WebView
                url.startsWith("intent:") || url.startsWith("market:") -> {
                }
                else -> return false
            }
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "handleExternalUrl failed: $url", e)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        val resolved = H5UrlResolver.resolve()
        // Skipped while the baseline is empty. Otherwise any difference, for example after a new
        // address is entered on the input screen, reloads the page and moves the baseline.
        if (lastLoadedH5.isNotEmpty() && resolved != lastLoadedH5) {
            AppLogger.i("HomeActivity", "H5 地址已变更，重新加载: $resolved")
            lastLoadedH5 = resolved
            mAgentWeb.urlLoader.loadUrl(resolved)
        }
        // One pass runs now, and a second pass 80 ms later picks up plate values that reach the
        // bus shortly after resume.
        consumePlateScanPending()
        // 延迟再消费一次
        vb.root.postDelayed({ consumePlateScanPending() }, 80L)
    }

    override fun onPause() {
        super.onPause()
        AppLogger.i("HomeActivity", "页面暂停")
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.i("HomeActivity", "页面销毁")
        try {
            // Releases the speech engine and clears both fields, so any later PlayVoice only logs
            // that TTS is not ready.
            systemTTS?.shutdown()
            systemTTS = null
            isSystemTTSReady = false
        } catch (e: Exception) {
            AppLogger.w("HomeActivity", "系统TTS释放失败: ${e.message}")
        }
    }

    override fun isWebViewCanGoBack(): Boolean {
        // A plain substring test on the last finished URL. A URL containing "home" or "login"
        // returns true, and an empty URL before the first page finish returns false.
        return currentLoadingUrl.contains("login") || currentLoadingUrl.contains("home")
    }

    /**
     * Collects only the permissions still missing: the three media permissions on Android 13+,
     * otherwise write and read storage. Below Android 6 it does nothing. When none are missing, it
     * goes straight to the log directory checks.
     */
    private fun requestStoragePermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val permissions = mutableListOf<String>()

            // 根据Android版本添加所需权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 使用新的媒体权限
                if (checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES)
                }
                if (checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    permissions.add(android.Manifest.permission.READ_MEDIA_VIDEO)
                }
                if (checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_AUDIO
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    permissions.add(android.Manifest.permission.READ_MEDIA_AUDIO)
                }
            } else {
                // Android 6-12 使用传统权限
                if (checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if (checkSelfPermission(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            if (permissions.isNotEmpty()) {
                AppLogger.i("HomeActivity", "请求存储权限: ${permissions.joinToString(", ")}")
                
                // 检查是否需要显示权限说明
                val shouldShowRationale =
                    permissions.any { shouldShowRequestPermissionRationale(it) }

                // If any missing permission has a rationale to show, the explanation dialog comes
                // first and the request is sent only from its positive button.
                if (shouldShowRationale) {
                    // 显示权限说明对话框
                    showPermissionRationaleDialog(permissions.toTypedArray())
                } else {
                    // 直接请求权限
                    requestPermissions(
                        permissions.toTypedArray(),
                        STORAGE_PERMISSION_REQUEST_CODE
                    )
                }
            } else {
                AppLogger.i("HomeActivity", "存储权限已授予")
                reinitializeLogSystem()
            }
        }
    }
    
    /**
     * Not cancelable. The positive button requests exactly the array it was given, under the same
     * request code, and the negative button only logs.
     */
    private fun showPermissionRationaleDialog(permissions: Array<String>) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.storage_permission_needed))
            .setMessage(getString(R.string.permission_rationale_logs))
            .setPositiveButton(getString(R.string.grant_permission)) { _, _ ->
                requestPermissions(
                    permissions,
                    STORAGE_PERMISSION_REQUEST_CODE
                )
            }
            .setNegativeButton(getString(R.string.later)) { _, _ ->
                AppLogger.w("HomeActivity", "用户选择稍后授予存储权限")
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Checks the external and internal log directories and creates missing ones. It also writes
     * and then deletes a probe file in the external directory. The results are only logged;
     * nothing is returned.
     */
    private fun reinitializeLogSystem() {
        try {
            AppLogger.i("HomeActivity", "=== 开始重新初始化日志系统 ===")
            
            // 检查日志目录是否可访问
            val appSpecificDir = getExternalFilesDir("logs")
            // getExternalFilesDir returns null when shared storage is unavailable, in which case
            // only the internal directory is examined.
            if (appSpecificDir != null) {
                AppLogger.i("HomeActivity", "应用专属目录路径: ${appSpecificDir.absolutePath}")
                
                // 确保目录存在
                if (!appSpecificDir.exists()) {
                    val created = appSpecificDir.mkdirs()
                    AppLogger.i("HomeActivity", "创建日志目录结果: $created")
                }
                
                // 检查目录是否可写
                if (appSpecificDir.exists() && appSpecificDir.canWrite()) {
                    AppLogger.i("HomeActivity", "应用专属目录可用，可以正常写入日志")
                    
                    // 测试写入
                    val testFile = java.io.File(appSpecificDir, "permission_test.log")
                    try {
                        testFile.writeText("权限测试日志 - ${System.currentTimeMillis()}")
                        AppLogger.i("HomeActivity", "测试日志写入成功: ${testFile.absolutePath}")
                        AppLogger.i("HomeActivity", "文件大小: ${testFile.length()} bytes")
                        
                        // 清理测试文件
                        testFile.delete()
                        AppLogger.i("HomeActivity", "测试日志文件已清理")
                    } catch (e: Exception) {
                        AppLogger.e("HomeActivity", "测试日志写入失败", e)
                    }
                } else {
                    AppLogger.w("HomeActivity", "应用专属目录不可用或不可写")
                }
            } else {
                AppLogger.w("HomeActivity", "无法获取应用专属目录")
            }
            
            // 检查内部存储目录
            val internalLogDir = java.io.File(filesDir, "logs")
            if (!internalLogDir.exists()) {
                val created = internalLogDir.mkdirs()
                AppLogger.i("HomeActivity", "创建内部日志目录结果: $created")
            }
            
            if (internalLogDir.exists() && internalLogDir.canWrite()) {
                AppLogger.i("HomeActivity", "内部日志目录可用")
            } else {
                AppLogger.w("HomeActivity", "内部日志目录不可用或不可写")
            }
            
            // CoreApplication 可用时记录日志系统重新初始化
            val app = application as? CoreApplication
            // With a CoreApplication present, this step only writes a log line.
            if (app != null) {
                AppLogger.i("HomeActivity", "CoreApplication日志系统重新初始化")
            }
            
            AppLogger.i("HomeActivity", "=== 日志系统重新初始化完成 ===")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "重新初始化日志系统失败", e)
        }
    }

    /**
     * An empty grantResults, as happens when the request is interrupted, counts as denied. Both
     * outcomes clear the helper's cache and reset the shared flag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Every entry must be granted. For example, [GRANTED, DENIED] takes the denied branch.
            if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                AppLogger.i("HomeActivity", "存储权限已授予，日志文件功能已启用")
                
                // 清除权限缓存，确保下次检查能获取最新状态
                clearPermissionCache()
                // The flag is reset even on success, so the next
                // checkAndRequestPermissionsIfNeeded re-evaluates from scratch.
                hasCheckedPermissions = false
                
                // 重新初始化日志系统
                reinitializeLogSystem()
            } else {
                AppLogger.w("HomeActivity", "存储权限被拒绝，日志文件功能可能不可用")
                
                // 清除权限缓存，确保下次检查能获取最新状态
                clearPermissionCache()
                hasCheckedPermissions = false // 重置标志，下次检查时重新判断
                
                // 向用户说明权限的重要性
                showStoragePermissionExplanation()
            }
        }
    }
    
    private fun clearPermissionCache() {
        try {
            StoragePermissionHelper.clearPermissionCache()
            AppLogger.d("HomeActivity", "权限缓存已清除")
        } catch (e: Exception) {
            AppLogger.w("HomeActivity", "清除权限缓存失败: ${e.message}")
        }
    }

    private fun showStoragePermissionExplanation() {
        // Uses inline text rather than string resources. It is not cancelable, and its positive
        // button leads to the settings page.
        AlertDialog.Builder(this)
            .setTitle("权限被拒绝")
            .setMessage("存储权限被拒绝，这可能会影响以下功能：\n\n• 日志文件保存\n• 缓存数据存储\n• 应用性能监控\n\n您可以在设置中手动授予权限，或者重新启动应用时再次请求。")
            .setPositiveButton("去设置") { _, _ ->
                openAppSettings()
            }
            .setNegativeButton("稍后") { _, _ ->
                AppLogger.w("HomeActivity", "用户选择稍后处理存储权限")
            }
            .setCancelable(false)
            .show()
    }
    
    private fun openAppSettings() {
        try {
            // Opens this package's app details page. If the launch throws, the manual guide dialog
            // is shown instead.
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = android.net.Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "打开应用设置页面失败", e)
            // 如果无法打开精确的设置页面，提供通用指导
            showGeneralSettingsGuide()
        }
    }
    
    private fun showGeneralSettingsGuide() {
        // Unlike the other dialogs it keeps the default cancelable behaviour, and its only button
        // just logs.
        AlertDialog.Builder(this)
            .setTitle("手动授予权限")
            .setMessage("请按以下步骤手动授予权限：\n\n1. 打开手机设置\n2. 找到'应用管理'或'应用'\n3. 找到'示例应用'应用\n4. 点击'权限'\n5. 开启'存储'权限\n\n完成后重新启动应用即可。")
            .setPositiveButton("知道了") { _, _ ->
                AppLogger.i("HomeActivity", "用户已了解手动授权步骤")
            }
            .show()
    }

    /**
     * 检查存储权限是否已授予
     */
    private fun checkStoragePermissions(): Boolean {
        // Android 13+ needs any one of the three media permissions, Android 11 and 12 always pass,
        // Android 6 to 10 need both write and read, and older versions pass. Any exception returns
        // false. For example, on API 33 with only READ_MEDIA_IMAGES granted, the result is true.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 检查媒体权限
                    val hasImages = checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    val hasVideo = checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    val hasAudio = checkSelfPermission(
                        android.Manifest.permission.READ_MEDIA_AUDIO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    AppLogger.d("HomeActivity", "Android 13+ 权限检查 - 图片: $hasImages, 视频: $hasVideo, 音频: $hasAudio")
                    val result = hasImages || hasVideo || hasAudio // 至少需要一个媒体权限
                    AppLogger.i("HomeActivity", "Android 13+ 权限检查结果: $result")
                    result
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // Android 11-12 无需额外权限
                    AppLogger.d("HomeActivity", "Android 11+ 无需额外权限")
                    true
                } else {
                    // Android 6-10 检查传统存储权限
                    val hasWrite = checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    val hasRead = checkSelfPermission(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    AppLogger.d("HomeActivity", "Android 6-10 权限检查 - 写: $hasWrite, 读: $hasRead")
                    val result = hasWrite && hasRead
                    AppLogger.i("HomeActivity", "Android 6-10 权限检查结果: $result")
                    result
                }
            } else {
                // Android 6.0以下版本默认有权限
                AppLogger.d("HomeActivity", "Android 6.0以下版本默认有权限")
                true
            }
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "权限检查异常", e)
            false
        }
    }

    /**
     * 记录当前权限状态（使用PermissionDiagnostics进行详细诊断）
     */
    private fun logCurrentPermissionStatus() {
        // One call fans out widely. After the diagnostics report, it runs checkLogSystemStatus,
        // which runs the file test and diagnoseLogSystem, so several probe files are written and
        // deleted. Every stage logs and catches its own errors.
        try {
            val diagnosisResult = PermissionDiagnostics.diagnoseStoragePermissions(this)
            
            AppLogger.i("HomeActivity", "=== 权限诊断结果 ===")
            AppLogger.i("HomeActivity", "设备信息: ${diagnosisResult.deviceInfo}")
            AppLogger.i("HomeActivity", "Android版本: ${diagnosisResult.androidVersion}")
            AppLogger.i("HomeActivity", "权限状态: ${diagnosisResult.status}")
            AppLogger.i("HomeActivity", "是否有权限: ${diagnosisResult.hasPermission}")
            AppLogger.i("HomeActivity", "应用专属目录可用: ${diagnosisResult.appSpecificDirAvailable}")
            AppLogger.i("HomeActivity", "建议: ${diagnosisResult.suggestion}")
            
            // The detail header and lines are logged only when the diagnosis carries at least one
            // detail.
            if (diagnosisResult.details.isNotEmpty()) {
                AppLogger.i("HomeActivity", "详细信息:")
                diagnosisResult.details.forEach { detail ->
                    AppLogger.i("HomeActivity", "  - $detail")
                }
            }
            
            // 同时记录应用原有的权限检查
            val hasStoragePermission = StoragePermissionHelper.hasStoragePermission(this)
            AppLogger.i("HomeActivity", "StoragePermissionHelper权限状态: $hasStoragePermission")
            
            // 检查日志文件状态
            checkLogSystemStatus()
            
            AppLogger.i("HomeActivity", "=== 权限诊断完成 ===")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "记录权限状态失败", e)
        }
    }

    /**
     * 检查日志系统状态
     */
    private fun checkLogSystemStatus() {
        // Existence and writability are logged before any mkdirs, so a first run reports false and
        // then the creation result. The test_log.txt write is tried either way, and its failure is
        // caught by the inner handler.
        try {
            AppLogger.i("HomeActivity", "=== 检查日志系统状态 ===")
            
            // 检查应用专属目录
            val appSpecificDir = getExternalFilesDir("logs")
            if (appSpecificDir != null) {
                AppLogger.i("HomeActivity", "应用专属目录路径: ${appSpecificDir.absolutePath}")
                AppLogger.i("HomeActivity", "目录是否存在: ${appSpecificDir.exists()}")
                AppLogger.i("HomeActivity", "目录是否可写: ${appSpecificDir.canWrite()}")
                
                // 确保目录存在
                if (!appSpecificDir.exists()) {
                    val created = appSpecificDir.mkdirs()
                    AppLogger.i("HomeActivity", "创建日志目录结果: $created")
                }
                
                // 尝试创建测试日志文件
                val testFile = java.io.File(appSpecificDir, "test_log.txt")
                try {
                    testFile.writeText("测试日志写入 - ${System.currentTimeMillis()}")
                    AppLogger.i("HomeActivity", "测试日志文件创建成功: ${testFile.absolutePath}")
                    AppLogger.i("HomeActivity", "文件大小: ${testFile.length()} bytes")
                    testFile.delete() // 删除测试文件
                    AppLogger.i("HomeActivity", "测试日志文件已清理")
                } catch (e: Exception) {
                    AppLogger.e("HomeActivity", "测试日志文件创建失败", e)
                }
            } else {
                AppLogger.e("HomeActivity", "无法获取应用专属目录")
            }
            
            // 检查内部存储目录
            val internalLogDir = java.io.File(filesDir, "logs")
            AppLogger.i("HomeActivity", "内部存储日志目录: ${internalLogDir.absolutePath}")
            AppLogger.i("HomeActivity", "目录是否存在: ${internalLogDir.exists()}")
            AppLogger.i("HomeActivity", "目录是否可写: ${internalLogDir.canWrite()}")
            
            // 检查文件权限问题
            performFilePermissionTest()
            
            // 检查日志系统初始化状态
            diagnoseLogSystem()
            
            AppLogger.i("HomeActivity", "=== 日志系统状态检查完成 ===")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "检查日志系统状态失败", e)
        }
    }

    /**
     * 执行文件权限测试
     */
    private fun performFilePermissionTest() {
        // Logs the per-location results from PermissionTestUtils, then a full text report from a
        // second call into the same utility.
        try {
            AppLogger.i("HomeActivity", "=== 开始文件权限测试 ===")
            
            val testResult = PermissionTestUtils.testFileWritePermission(this)
            
            AppLogger.i("HomeActivity", "文件权限测试结果:")
            AppLogger.i("HomeActivity", "  总体结果: ${if (testResult.success) "成功" else "失败"}")
            
            if (testResult.appSpecificDirSuccess) {
                AppLogger.i("HomeActivity", "  应用专属目录: 成功 (${testResult.appSpecificDirPath})")
            } else {
                AppLogger.w("HomeActivity", "  应用专属目录: 失败 (${testResult.appSpecificDirError})")
            }
            
            if (testResult.publicDirSuccess) {
                // A successful public directory check with an empty path logs its message instead
                // of a path.
                if (testResult.publicDirPath.isNotEmpty()) {
                    AppLogger.i("HomeActivity", "  公共下载目录: 成功 (${testResult.publicDirPath})")
                } else {
                    AppLogger.i("HomeActivity", "  公共下载目录: ${testResult.publicDirMessage}")
                }
            } else {
                AppLogger.w("HomeActivity", "  公共下载目录: 失败 (${testResult.publicDirError})")
            }
            
            if (testResult.internalDirSuccess) {
                AppLogger.i("HomeActivity", "  内部存储: 成功 (${testResult.internalDirPath})")
            } else {
                AppLogger.w("HomeActivity", "  内部存储: 失败 (${testResult.internalDirError})")
            }
            
            // 生成详细测试报告
            val report = PermissionTestUtils.generateTestReport(this)
            AppLogger.i("HomeActivity", "详细测试报告:\n$report")
            
            AppLogger.i("HomeActivity", "=== 文件权限测试完成 ===")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "执行文件权限测试失败", e)
        }
    }

    /**
     * 诊断日志系统状态
     */
    private fun diagnoseLogSystem() {
        // Runs four checks in a fixed order: directories, write tests, logger state, then a manual
        // log file. Creating directories first lets the later write tests find them.
        try {
            AppLogger.i("HomeActivity", "=== 开始诊断日志系统 ===")
            
            // 1. 检查日志目录
            checkLogDirectories()
            
            // 2. 测试日志文件写入
            testLogFileWriting()
            
            // 3. 检查日志系统初始化状态
            checkLogSystemInitialization()
            
            // 4. 尝试手动创建日志文件
            attemptManualLogCreation()
            
            AppLogger.i("HomeActivity", "=== 日志系统诊断完成 ===")
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "诊断日志系统失败", e)
        }
    }

    /**
     * 检查日志目录
     */
    private fun checkLogDirectories() {
        // Covers three locations: external app files, filesDir/logs and cacheDir/logs. Each is
        // reported before being created if missing, so the logged flags show the state before this
        // call.
        try {
            AppLogger.i("HomeActivity", "检查日志目录...")
            
            // 应用专属目录
            val appSpecificDir = getExternalFilesDir("logs")
            if (appSpecificDir != null) {
                AppLogger.i("HomeActivity", "应用专属目录: ${appSpecificDir.absolutePath}")
                AppLogger.i("HomeActivity", "  存在: ${appSpecificDir.exists()}")
                AppLogger.i("HomeActivity", "  可写: ${appSpecificDir.canWrite()}")
                
                if (!appSpecificDir.exists()) {
                    val created = appSpecificDir.mkdirs()
                    AppLogger.i("HomeActivity", "  创建结果: $created")
                }
            } else {
                AppLogger.w("HomeActivity", "无法获取应用专属目录")
            }
            
            // 内部存储目录
            val internalLogDir = java.io.File(filesDir, "logs")
            AppLogger.i("HomeActivity", "内部存储目录: ${internalLogDir.absolutePath}")
            AppLogger.i("HomeActivity", "  存在: ${internalLogDir.exists()}")
            AppLogger.i("HomeActivity", "  可写: ${internalLogDir.canWrite()}")
            
            if (!internalLogDir.exists()) {
                val created = internalLogDir.mkdirs()
                AppLogger.i("HomeActivity", "  创建结果: $created")
            }
            
            // 缓存目录
            val cacheLogDir = java.io.File(cacheDir, "logs")
            AppLogger.i("HomeActivity", "缓存目录: ${cacheLogDir.absolutePath}")
            AppLogger.i("HomeActivity", "  存在: ${cacheLogDir.exists()}")
            AppLogger.i("HomeActivity", "  可写: ${cacheLogDir.canWrite()}")
            
            if (!cacheLogDir.exists()) {
                val created = cacheLogDir.mkdirs()
                AppLogger.i("HomeActivity", "  创建结果: $created")
            }
            
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "检查日志目录失败", e)
        }
    }

    /**
     * 测试日志文件写入
     */
    private fun testLogFileWriting() {
        // Writes are attempted only into directories that already exist and are writable. A probe
        // passes only if the file exists with a length above zero afterwards, and it is deleted
        // either way.
        try {
            AppLogger.i("HomeActivity", "测试日志文件写入...")
            
            // 测试应用专属目录写入
            val appSpecificDir = getExternalFilesDir("logs")
            if (appSpecificDir != null && appSpecificDir.exists() && appSpecificDir.canWrite()) {
                val testFile = java.io.File(appSpecificDir, "write_test.txt")
                try {
                    testFile.writeText("写入测试 - ${System.currentTimeMillis()}")
                    if (testFile.exists() && testFile.length() > 0) {
                        AppLogger.i("HomeActivity", "应用专属目录写入测试成功，文件大小: ${testFile.length()} bytes")
                    } else {
                        AppLogger.w("HomeActivity", "应用专属目录写入测试失败：文件写入后无法读取或为空")
                    }
                    testFile.delete()
                } catch (e: Exception) {
                    AppLogger.w("HomeActivity", "应用专属目录写入测试异常: ${e.message}")
                }
            }
            
            // 测试内部存储写入
            val internalDir = java.io.File(filesDir, "logs")
            if (internalDir.exists() && internalDir.canWrite()) {
                val testFile = java.io.File(internalDir, "write_test.txt")
                try {
                    testFile.writeText("写入测试 - ${System.currentTimeMillis()}")
                    if (testFile.exists() && testFile.length() > 0) {
                        AppLogger.i("HomeActivity", "内部存储写入测试成功，文件大小: ${testFile.length()} bytes")
                    } else {
                        AppLogger.w("HomeActivity", "内部存储写入测试失败：文件写入后无法读取或为空")
                    }
                    testFile.delete()
                } catch (e: Exception) {
                    AppLogger.w("HomeActivity", "内部存储写入测试异常: ${e.message}")
                }
            }
            
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "测试日志文件写入失败", e)
        }
    }

    /**
     * 检查日志系统初始化状态
     */
    private fun checkLogSystemInitialization() {
        // Reads a static boolean field named isInitialized through reflection, passing a null
        // receiver. Any exception, such as a missing or non-static field, yields false, so false
        // may also mean the field could not be read.
        try {
            AppLogger.i("HomeActivity", "检查日志系统初始化状态...")
            
            // 检查AppLogger是否初始化
            val appLoggerInitialized = try {
                // 通过反射检查初始化状态
                val clazz = Class.forName("cn.evmeza.logpark.utils.AppLogger")
                val field = clazz.getDeclaredField("isInitialized")
                field.isAccessible = true
                field.getBoolean(null)
            } catch (e: Exception) {
                false
            }
            AppLogger.i("HomeActivity", "AppLogger初始化状态: $appLoggerInitialized")
            
            // 检查Logcat是否初始化
            val logcatInitialized = try {
                // Counted as initialized whenever this log call returns without throwing.
                Logcat.i("HomeActivity", "Logcat初始化状态检查")
                true
            } catch (e: Exception) {
                false
            }
            AppLogger.i("HomeActivity", "Logcat初始化状态: $logcatInitialized")
            
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "检查日志系统初始化状态失败", e)
        }
    }

    /**
     * 尝试手动创建日志文件
     */
    private fun attemptManualLogCreation() {
        // Appends one timestamped line to manual_test.log in the directory chosen by
        // selectBestLogDirectory. It checks that the file is non-empty and then deletes it. With
        // no usable directory, it logs and returns.
        try {
            AppLogger.i("HomeActivity", "尝试手动创建日志文件...")
            
            // 选择最佳的日志目录
            val logDir = selectBestLogDirectory()
            if (logDir == null) {
                AppLogger.w("HomeActivity", "无法找到可用的日志目录")
                return
            }
            
            AppLogger.i("HomeActivity", "最佳日志目录: ${logDir.absolutePath}")
            
            // 创建测试日志文件
            val manualLogFile = java.io.File(logDir, "manual_test.log")
            
            try {
                // Formats the current time as yyyy-MM-dd HH:mm:ss.SSS using the default locale.
                val timestamp = java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", 
                    java.util.Locale.getDefault()
                ).format(java.util.Date())
                
                val logContent = "[$timestamp] 手动测试日志 - 系统时间: ${System.currentTimeMillis()}\n"
                
                // Opened in append mode, and use closes the writer even if the write throws.
                java.io.FileWriter(manualLogFile, true).use { writer ->
                    writer.write(logContent)
                    writer.flush()
                }
                
                if (manualLogFile.exists() && manualLogFile.length() > 0) {
                    AppLogger.i("HomeActivity", "手动日志创建成功！文件: ${manualLogFile.absolutePath}, 大小: ${manualLogFile.length()} bytes")
                } else {
                    AppLogger.w("HomeActivity", "手动日志创建失败：文件写入后无法读取或为空")
                }
                
                // 清理测试文件
                manualLogFile.delete()
                
            } catch (e: Exception) {
                AppLogger.w("HomeActivity", "手动日志创建异常: ${e.message}")
            }
            
        } catch (e: Exception) {
            AppLogger.e("HomeActivity", "尝试手动创建日志文件失败", e)
        }
    }

    /**
     * 选择最佳的日志目录
     */
    private fun selectBestLogDirectory(): java.io.File? {
        // 优先级：应用专属目录 > 内部存储 > 缓存目录
        
        val appSpecificDir = getExternalFilesDir("logs")
        // Priority is external app files, then filesDir/logs, then cacheDir/logs. Each must
        // already exist and be writable, since nothing is created here. For example, with no
        // external directory but a writable filesDir/logs, the internal directory is returned.
        if (appSpecificDir != null && appSpecificDir.exists() && appSpecificDir.canWrite()) {
            return appSpecificDir
        }
        
        val internalDir = java.io.File(filesDir, "logs")
        if (internalDir.exists() && internalDir.canWrite()) {
            return internalDir
        }
        
        val cacheLogDir = java.io.File(cacheDir, "logs")
        if (cacheLogDir.exists() && cacheLogDir.canWrite()) {
            return cacheLogDir
        }
        
        // Null when none of the three directories is usable. The only caller then logs and stops.
        return null
    }
}
