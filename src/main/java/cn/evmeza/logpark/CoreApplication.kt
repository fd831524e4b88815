/*
 * Sets up the application process in a fixed order: a crash handler that logs and then chains to
 * the previous one, file logging in the first writable log directory, global context and locale,
 * and, only when the privacy-consent flag is already stored, the device services. Consent-gated
 * setup binds the IZKCService and SunmiPrinterService connections, takes the first default
 * PrinterSdk printer and creates the voice and model-download helpers. Both service connections
 * rebind themselves when disconnected. The companion object holds these handles process-wide, and
 * mContext must be assigned before consent-gated setup or any selectMac access.
 */
package cn.evmeza.logpark

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import cn.evmeza.logpark.utils.AppLogger
import cn.evmeza.logpark.utils.LogcatCompat
import cn.evmeza.logpark.utils.ModelDownloadManager
import cn.evmeza.logpark.utils.NotificationHelper
import cn.evmeza.logpark.utils.OpenSourceVoiceUtils
import com.android.common.app.BaseApplication
import com.android.common.config.ServiceConfig
import com.android.common.utils.AppUtil
import com.android.common.utils.LocaleHelper
import com.android.common.utils.getMMBoolean
import com.lazy.library.logging.Builder
import com.lazy.library.logging.Logcat
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.sunmi.printerx.PrinterSdk
import com.zy.devicelibrary.UtilsApp
import java.lang.reflect.Proxy

class CoreApplication : BaseApplication() {
    /**
     * Connection for the IZKCService bind; both callbacks update the companion's mIzkcService and
     * the instance's bindSuccessFlag.
     */
    private val mServiceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Log.e("client", "onServiceDisconnected")
            Logcat.d("-----> onServiceDisconnected mIzkcService name $name")
            AppLogger.w("CoreApplication", "AIDL服务连接断开，服务名称: $name")
            // A new bind is requested before the fields are cleared; connection callbacks arrive
            // on the main thread, so the next onServiceConnected cannot run until this method
            // returns and overwrite the cleared values.
            bindJiaBoService()
            mIzkcService = null
            bindSuccessFlag = false
            AppUtil.toastS("service_bind_fail")
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logcat.d("-----> onServiceConnected mIzkcService  --in")
            AppLogger.i("CoreApplication", "AIDL服务连接成功，服务名称: $name")
            // asInterface turns the raw binder into the typed interface; everything below runs
            // only when it returns non-null.
            mIzkcService = IZKCService.Stub.asInterface(service)
            Logcat.d("-----> onServiceConnected mIzkcService mIzkcService === null " + (mIzkcService != null))
            if (mIzkcService != null) {
                try {
                    AppUtil.toastS("service_bind_success")
                    AppLogger.i("CoreApplication", "AIDL服务绑定成功")
                } catch (e: RemoteException) {
                    AppLogger.e("CoreApplication", "AIDL服务调用失败", e)
                    e.printStackTrace()
                }
                bindSuccessFlag = true
                // 通过AIDL服务向打印通道发送原始指令
                val bs = byteArrayOf(
                    0x1B, '#'.code.toByte(), '#'.code.toByte(), 'C'.code.toByte(), 'D'.code.toByte(), 'T'.code.toByte(), 'Y'.code.toByte(), 0x2
                )
                // Runs on every successful connection, including each reconnect after
                // onServiceDisconnected, and sits outside the try block above; the bytes are
                // passed to the service unchanged.
                mIzkcService?.sendRAWData("print", bs)
                mIzkcService?.setPrinterLanguage("CP1251", 34)
                Logcat.d("-----> onServiceConnected done")
                AppLogger.i("CoreApplication", "AIDL服务配置完成")
            }
        }
    }

    companion object {
        /**
         * Process-wide handles read by other code; mIzkcService and mSunmiService are null until
         * their service connects and again after it disconnects.
         */
        var mIzkcService: IZKCService? = null
        var mContext: Context? = null
        var selectMac: String = ""
            get() {
                // Reads stored preferences rather than the backing field; a missing or empty
                // stored value yields ServiceConfig.BULE_TOOTH_MAC, so storing "" and then reading
                // returns the configured default. Throws if read before onCreate assigns mContext.
                val sp = mContext!!.getSharedPreferences("blue_add", MODE_PRIVATE)
                val macAdd = sp.getString("mac_addr", "")
                return if (TextUtils.isEmpty(macAdd)) {
                    ServiceConfig.BULE_TOOTH_MAC
                } else macAdd!!
            }
            set(value) {
                val sp = mContext!!.getSharedPreferences("blue_add", MODE_PRIVATE)
                // apply() writes asynchronously, but a later get on the same SharedPreferences
                // instance already sees the new value.
                sp.edit().putString("mac_addr", value).apply()
                field = value
            }
        /**
         * Set only by initPrinter's onDefPrinter callback, which fills it once and ignores later
         * reports while it is non-null.
         */
        var selectPrinter: PrinterSdk.Printer? = null

        // 商米
        var mSunmiService: SunmiPrinterService? = null

        // 开源语音组件实例
        var openSourceVoiceUtils: OpenSourceVoiceUtils? = null

        // 模型下载管理器实例
        var modelDownloadManager: ModelDownloadManager? = null

        // 二维码扫描功能可用性标志
        var isWeChatQRCodeAvailable = false

        /**
         * 应用语言选择
         * @param context 上下文
         * @param lang 语言代码
         */
        fun applyLocale(context: Context, lang: String) {
            LocaleHelper.applyAndPersist(context, lang)
        }
    }
    /**
     * True between a successful onServiceConnected and the next onServiceDisconnected.
     */
    private var bindSuccessFlag = false

    /**
     * Volatile so the flag written inside the synchronized initializer is visible to any thread
     * that reads it.
     */
    @Volatile
    private var privacyInitialized = false

    override fun onCreate() {
        super.onCreate()
        // 设置全局未捕获异常处理器
        // After logging, the exception goes on to the handler set before, which ends the process.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before this one is installed, so the lambda forwards to
        // the earlier handler instead of calling itself.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            Logcat.e("Uncaught exception in thread ${thread.name}", exception)
            // 记录未捕获的异常
            AppLogger.crash("CoreApplication", "未捕获的异常", exception)
            defaultHandler?.uncaughtException(thread, exception)
        }
        try{
            // 初始化日志系统
            logInit()
            // 初始化给第三方库
            UtilsApp.init(this)
            // Assigned before consent-gated setup because bindSunmiService passes mContext to
            // InnerPrinterManager, and the selectMac accessors dereference it.
            mContext = this
            //传入当前语言获取资源
            LocaleHelper.applyToResources(this)

            // With no stored consent, none of the printer, QR or voice setup runs here;
            // initializeAfterPrivacyConsent is public so it can be called once consent is given.
            if (hasPrivacyConsent()) {
                initializeAfterPrivacyConsent()
            } else {
                AppLogger.i("CoreApplication", "未同意隐私政策，延后初始化设备相关服务")
            }

            // 创建通知渠道
            NotificationHelper.createNotificationChannel(this)
            
            // 记录应用启动成功
            AppLogger.systemEvent("CoreApplication", "应用启动完成", "所有服务初始化完成")
            
        }catch (e:Exception){
            // Any exception from the steps above skips the remaining ones, including notification
            // channel creation, and only device details are logged.
            AppLogger.e("CoreApplication", "应用初始化过程中发生异常", e)
            // 记录设备信息以便调试
            logDeviceInfo()
        }
    }
    
    /**
     * 记录设备信息
     */
    private fun logDeviceInfo() {
        // Builds the whole text first, so either one system event is logged or only a warning;
        // nothing thrown here escapes the catch in onCreate.
        try {
            val deviceInfo = buildString {
                append("设备信息: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
                append("Android版本: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                append("应用版本: 1.0.0 (2026111701)\n")
                append("ABI: ").append(Build.SUPPORTED_ABIS.joinToString(", "))
            }
            AppLogger.systemEvent("CoreApplication", "设备信息", deviceInfo)
        } catch (e: Exception) {
            AppLogger.w("CoreApplication", "记录设备信息失败: ${e.message}")
        }
    }
    
    private fun logInit() {
        try {
            val builder: Builder = Logcat.newBuilder()
            // 创建日志目录，优先使用外部存储，如果不存在则使用内部存储
            val logDir = createLogDirectory()
            
            // Without a log directory, neither LogcatCompat nor AppLogger is initialized, and only
            // the console error below is emitted.
            if (logDir != null) {
                builder.logSavePath(logDir)
                // 控制台与文件日志级别
                builder.logCatLogLevel('\u0000')
                builder.fileLogLevel('\u0004')
                
                // 使用LogcatCompat初始化日志组件
                LogcatCompat.initialize(this, builder)
                
                // 初始化AppLogger
                AppLogger.init(this, logDir)
                
                // 记录应用启动事件
                AppLogger.i("CoreApplication", "应用启动完成")
                AppLogger.i("CoreApplication", "设备信息: ${Build.MANUFACTURER} ${Build.MODEL}")
                AppLogger.i("CoreApplication", "Android版本: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                AppLogger.i("CoreApplication", "应用版本: 1.0.0 (2026111701)")
                
                Logcat.i("CoreApplication", "日志系统初始化成功，日志目录: ${logDir.absolutePath}")
                
                // 测试日志系统
                testLogSystem(logDir)
            } else {
                Logcat.e("CoreApplication", "无法创建日志目录，日志文件功能将不可用")
            }
        } catch (e: Exception) {
            Logcat.e("CoreApplication", "日志系统初始化失败: ${e.message}")
        }
    }

    private fun hasPrivacyConsent(): Boolean {
        return getMMBoolean("isShowPrivacyDialogAgree", false)
    }

    @Synchronized
    fun initializeAfterPrivacyConsent() {
        // Makes repeated calls no-ops; combined with @Synchronized, two concurrent callers cannot
        // both run the bindings.
        if (privacyInitialized) {
            return
        }
        bindJiaBoService()
        bindSunmiService()
        initQrcode()
        initPrinter(this)
        initOpenSourceVoice()
        // Set only after every step returns, so if one throws, the flag stays false and a later
        // call repeats all steps, binding the services again.
        privacyInitialized = true
        AppLogger.systemEvent("CoreApplication", "隐私同意后初始化", "设备相关服务已初始化")
    }
    
    /**
     * 创建日志目录，按优先级尝试不同的存储位置
     */
    private fun createLogDirectory():java.io.File? {
        // Tries three locations in order; each has its own try, so an exception in one falls
        // through to the next, and the outer catch covers anything else.
        try {
            // 方案1: 尝试外部存储
            try {
                val externalDir = getExternalFilesDir("")
                if (externalDir != null) {
                    val logDir = java.io.File(externalDir, "logs")
                    if (!logDir.exists()) {
                        logDir.mkdirs()
                    }
                    // The return value of mkdirs is ignored; writability is judged from the
                    // directory's actual state, so an existing non-writable directory is skipped
                    // too.
                    if (logDir.exists() && logDir.isDirectory && logDir.canWrite()) {
                        Logcat.i("CoreApplication", "外部存储日志目录创建成功: ${logDir.absolutePath}")
                        return logDir
                    }
                }
            } catch (e: Exception) {
                Logcat.w("CoreApplication", "外部存储目录创建失败: ${e.message}")
            }
            
            // 方案2: 尝试内部存储
            try {
                // Second choice, used when the external directory is null, unwritable or throws.
                val internalDir = java.io.File(filesDir, "logs")
                if (!internalDir.exists()) {
                    internalDir.mkdirs()
                }
                if (internalDir.exists() && internalDir.isDirectory && internalDir.canWrite()) {
                    Logcat.i("CoreApplication", "内部存储日志目录创建成功: ${internalDir.absolutePath}")
                    return internalDir
                }
            } catch (e: Exception) {
                Logcat.w("CoreApplication", "内部存储目录创建失败: ${e.message}")
            }
            
            // 方案3: 尝试缓存目录
            try {
                // Last choice, under the cache directory; if it also fails the method returns null
                // and logInit disables file logging.
                val cacheDir = java.io.File(cacheDir, "logs")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                if (cacheDir.exists() && cacheDir.isDirectory && cacheDir.canWrite()) {
                    Logcat.i("CoreApplication", "缓存目录日志目录创建成功: ${cacheDir.absolutePath}")
                    return cacheDir
                }
            } catch (e: Exception) {
                Logcat.w("CoreApplication", "缓存目录创建失败: ${e.message}")
            }
            
            // 所有方案都失败
            Logcat.e("CoreApplication", "所有日志目录创建方案都失败")
            return null
            
        } catch (e: Exception) {
            Logcat.e("CoreApplication", "创建日志目录时发生异常: ${e.message}")
            return null
        }
    }
    
    private fun bindSunmiService() {
        AppLogger.i("CoreApplication", "开始绑定商米打印机服务")
        // The callback is registered each time this runs; on disconnect the handle is cleared and
        // the bind is requested again, with no delay or attempt limit.
        InnerPrinterManager.getInstance().bindService(mContext, object : InnerPrinterCallback() {
            override fun onConnected(sunmiPrinterService: SunmiPrinterService) {
                mSunmiService = sunmiPrinterService
                AppLogger.i("CoreApplication", "商米打印机服务连接成功")
            }

            override fun onDisconnected() {
                // Clearing mSunmiService first means callers see null until onConnected fires
                // again.
                AppLogger.w("CoreApplication", "商米打印机服务连接断开，尝试重新连接")
                mSunmiService = null
                // 尝试重新连接
                bindSunmiService()
            }
        })
    }

    /**
     * @作用描述 绑定AIDL打印服务
     */
    private fun bindJiaBoService() {
        try {
            Logcat.d("-----> bindService com.zkc.aidl.all mIzkcService")
            // The intent is made explicit by package, so only that package's service can answer
            // the action.
            val intent = Intent("com.zkc.aidl.all")
            intent.setPackage("com.smartdevice.aidl")
            bindService(intent, mServiceConn, BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Logcat.e("CoreApplication", "Service binding failed: ${e.message}")
            // 重试机制
            Handler(Looper.getMainLooper()).postDelayed({
                bindJiaBoService()
            }, 5000) // 5秒后重试
        }
    }

    /**
     * @作用描述 初始化扫一扫
     */
    private fun initQrcode() {
        try {
            // 使用ZXing进行二维码扫描
            AppLogger.i("CoreApplication", "使用ZXing二维码扫描库")
            // Both the success and failure paths leave the flag false.
            isWeChatQRCodeAvailable = false
            AppLogger.i("CoreApplication", "ZXing二维码扫描库已就绪")
        } catch (e: Exception) {
            AppLogger.e("CoreApplication", "二维码扫描功能初始化失败", e);
            isWeChatQRCodeAvailable = false
        }
    }
    /**
     * 判断 OpenCV 是否可用
     */
    @Deprecated("OpenCV库已移除，此方法不再使用")
    private fun isOpenCVAvailable(): Boolean {
        return false
    }

    private fun initPrinter(context: Context) {
        try {
            // 未覆写的回调交给空实现的动态代理
            PrinterSdk.getInstance().getPrinter(context, object : PrinterSdk.PrinterListen by (Proxy.newProxyInstance(
                PrinterSdk.PrinterListen::class.java.classLoader,
                arrayOf(PrinterSdk.PrinterListen::class.java)
            ) { _, _, _ -> } as PrinterSdk.PrinterListen) {
                // Only this callback is overridden; every other PrinterListen method goes to the
                // proxy, whose handler does nothing.
                override fun onDefPrinter(printer: PrinterSdk.Printer?) {
                    // Keeps the first printer reported; a printer already chosen in selectPrinter
                    // is never replaced here.
                    if (selectPrinter == null){
                        selectPrinter = printer
                    }
                }
            })
        } catch (_: Exception) {
        }
    }

    private fun initOpenSourceVoice() {
        // Each call creates fresh instances; with the privacyInitialized guard this normally
        // happens once per process.
        openSourceVoiceUtils = OpenSourceVoiceUtils(this)
        // 初始化模型下载管理器
        modelDownloadManager = ModelDownloadManager(this)
    }
    
    /**
     * 测试日志系统
     */
    private fun testLogSystem(logDir: java.io.File) {
        // Runs on every start after logging is set up, writing sample lines at each level and then
        // checking that a non-empty log file exists.
        try {
            // 测试AppLogger写入
            AppLogger.i("CoreApplication", "=== 日志系统测试开始 ===")
            AppLogger.d("CoreApplication", "这是一条调试日志")
            AppLogger.w("CoreApplication", "这是一条警告日志")
            AppLogger.e("CoreApplication", "这是一条错误日志")
            AppLogger.systemEvent("CoreApplication", "系统事件测试", "日志系统初始化完成")
            AppLogger.userAction("CoreApplication", "用户操作测试", "应用启动")
            
            // 测试Logcat写入
            Logcat.i("CoreApplication", "Logcat测试: 信息日志")
            Logcat.d("CoreApplication", "Logcat测试: 调试日志")
            Logcat.w("CoreApplication", "Logcat测试: 警告日志")
            Logcat.e("CoreApplication", "Logcat测试: 错误日志")
            
            // 强制刷新日志
            AppLogger.flushLogs()
            
            // 检查日志文件是否存在
            val logFiles = logDir.listFiles { file -> 
                file.isFile && file.name.startsWith("app_") && file.name.endsWith(".log") 
            }
            
            // listFiles returns null when the directory cannot be listed, which is treated the
            // same as finding no app_*.log files.
            if (!logFiles.isNullOrEmpty()) {
                // Picks the most recently modified match; with app_a.log modified at 100 and
                // app_b.log at 200, app_b.log is the one checked for size.
                val latestFile = logFiles.maxByOrNull { it.lastModified() }
                if (latestFile != null && latestFile.exists() && latestFile.length() > 0) {
                    Logcat.i("CoreApplication", "日志系统测试成功！日志文件: ${latestFile.name}, 大小: ${latestFile.length()} bytes")
                    AppLogger.i("CoreApplication", "日志系统测试完成，文件写入正常")
                } else {
                    Logcat.w("CoreApplication", "日志系统测试: 日志文件存在但为空")
                }
            } else {
                Logcat.w("CoreApplication", "日志系统测试: 未找到日志文件")
            }
            
        } catch (e: Exception) {
            Logcat.e("CoreApplication", "日志系统测试失败: ${e.message}")
        }
    }
}
