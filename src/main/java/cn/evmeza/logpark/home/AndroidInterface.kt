/*
 * Bridges a WebView page to native device features. Each @JavascriptInterface method here can be
 * called from page script. These methods answer directly (device identifiers, printer identifier,
 * saved-file JSON), change app settings, or hand work to the host through the callBack lambda as a
 * WebType plus a string. Ticket printing picks one of three printer back ends held in
 * CoreApplication, in the fixed order selectPrinter, mSunmiService, mIzkcService, and falls back
 * to a Bluetooth request through callBack. Each of those three back ends then dispatches on the
 * JSON "layout" key to a layout routine that sends WebType.HideLoading once its output is queued.
 * The only shared mutable field is the print cooldown timestamp guarded by printGate; the privacy
 * and camera consent flags live in persistent storage, and image downloads run on a
 * main-dispatcher coroutine scope owned by this object.
 */
package cn.evmeza.logpark.home

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import cn.evmeza.logpark.CoreApplication
import cn.evmeza.logpark.R
import cn.evmeza.logpark.ipinput.WebType
import cn.evmeza.logpark.utils.AppLogger
import cn.evmeza.logpark.utils.FileStorageHelper
import cn.evmeza.logpark.utils.H5UrlResolver
import cn.evmeza.logpark.utils.NotificationHelper
import cn.evmeza.logpark.utils.PhotoWatermarkStore
import cn.evmeza.logpark.utils.StoragePermissionHelper

import com.android.common.app.BaseApplication
import com.android.common.printing.FishingTicketBitmapFactory
import com.android.common.utils.AppUtil
import com.android.common.utils.acontext
import com.android.common.utils.getMMBoolean
import com.android.common.utils.putMMBoolean
import com.android.common.utils.putMMString
import com.bumptech.glide.Glide
import com.lazy.library.logging.Logcat
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.ErrorLevel
import com.sunmi.printerx.enums.ImageAlgorithm
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.BitmapStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle
import com.zy.devicelibrary.utils.FileUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * callBack is the single channel to the host screen: loading show and hide, voice, camera, scan
 * and Bluetooth print requests all go through it as a WebType plus a string payload. The payload
 * is empty unless the WebType carries data, namely the text to speak or the raw print JSON.
 */
class AndroidInterface(private val callBack: (type: WebType, msg: String) -> Unit) {

    /**
     * Lock object that makes the read, compare and write of lastPrintAt in printTicket one atomic
     * step.
     */
    private val printGate = Any()
    /**
     * Elapsed-realtime millisecond of the last accepted print request, 0 until one is accepted.
     * Rejected requests leave it unchanged, so the cooldown window is always measured from the
     * last print that actually went through.
     */
    private var lastPrintAt = 0L
    /**
     * Scope for the coroutines started by startImageDownload and startBase64ImageDownload; because
     * it uses Dispatchers.Main, those download functions begin on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Shared result callback passed to every SunmiPrinterService call. Only onRaiseException acts:
     * it sends HideLoading and shows the operation-failed toast. The print routines also send
     * HideLoading after queuing their commands, so a raised exception can lead to HideLoading
     * arriving twice.
     */
    private val mSunmiCallback: InnerResultCallback = object : InnerResultCallback() {
        override fun onRaiseException(code: Int, msg: String) {
            callBack(WebType.HideLoading, "")
            AppUtil.toastS(acontext.getString(R.string.operation_failed))
        }

        // Per-job results, returned strings and run results are ignored; the routines treat
        // handing commands to the service as completion.
        override fun onPrintResult(code: Int, msg: String) {
        }

        override fun onReturnString(result: String) {
        }

        override fun onRunResult(isSuccess: Boolean) {
        }
    }

    companion object {
        /**
         * Minimum gap in milliseconds between accepted printTicket calls, compared against
         * SystemClock.elapsedRealtime, which keeps counting during deep sleep and does not move
         * when the wall clock is changed.
         */
        private const val PRINT_COOLDOWN_MS = 1500L
        /**
         * Storage key for the one-time camera consent. Once true, confirmAndStartCameraFeature
         * skips its dialog for every later camera request, and nothing in this class sets it back
         * to false.
         */
        private const val CAMERA_FEATURE_CONSENT_KEY = "camera_feature_consent_granted"
        /** 停车凭证二维码打印像素 */
        private const val TICKET_QR_PX = 384
    }
    /**
     * The current BaseActivity, or null when there is none or it is going away.
     */
    private fun getCurrentActivity(): FragmentActivity? {
        // Any exception from BaseApplication.getCurrentActivity is logged and treated as no
        // activity, so callers only need a null check; callers that show UI also test isFinishing
        // and isDestroyed themselves.
        return try {
            BaseApplication.getCurrentActivity()
        } catch (e: Exception) {
            Logcat.w("AndroidInterface", "无法获取当前Activity: ${e.message}")
            null
        }
    }

    /**
     * 获取存储权限帮助类实例
     */
    private fun getStoragePermissionHelper(): StoragePermissionHelper? {
        // Returns null both when there is no current activity and when the helper's constructor
        // throws; a new helper is built on each call and nothing is cached.
        val activity = getCurrentActivity()
        return if (activity != null) {
            try {
                StoragePermissionHelper(activity)
            } catch (e: Exception) {
                Logcat.e("AndroidInterface", "创建StoragePermissionHelper失败: ${e.message}")
                null
            }
        } else {
            Logcat.w("AndroidInterface", "当前没有可用的Activity")
            null
        }
    }

    /**
     * 获取文件存储帮助类实例
     */
    internal fun getFileStorageHelper(): FileStorageHelper? {
        // Built per call from acontext rather than from an activity, so it works with no screen
        // open. A constructor exception becomes null, which saveTextFile turns into an error JSON
        // and getSavedFilePath turns into its fallback text.
        return try {
            FileStorageHelper(acontext)
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "创建FileStorageHelper失败: ${e.message}")
            null
        }
    }

    private fun hasPrivacyConsent(): Boolean {
        // Consent is a stored boolean with a false default, so a fresh install, or a store without
        // the key, counts as not agreed.
        return getMMBoolean("isShowPrivacyDialogAgree", false)
    }

    /**
     * Returns true when the caller must stop. The identifier getters then return an empty string
     * and dialPhone returns silently, so the page sees the same empty result it would get from a
     * device with no value.
     */
    private fun blockIfNoPrivacyConsent(apiName: String): Boolean {
        if (hasPrivacyConsent()) {
            return false
        }
        Logcat.w("AndroidInterface", "隐私未同意，阻止调用: $apiName")
        showPrivacyConsentRequiredTip()
        return true
    }

    /**
     * The toast is best effort: any exception from showing it is swallowed, so the consent guard
     * itself never throws.
     */
    private fun showPrivacyConsentRequiredTip() {
        try {
            AppUtil.toastS(acontext.getString(R.string.check_privacy_agreement))
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * 获取设备指纹
     */
    @JavascriptInterface
    fun getDeviceFingerPrint(): String {
        // Gated on privacy consent. getDeviceUniqueId also reaches this method as its last
        // fallback; by then its own consent check has passed, so the repeated check returns false
        // there.
        if (blockIfNoPrivacyConsent("getDeviceFingerPrint")) {
            return ""
        }
        // The value comes straight from FileUtils.getSDDeviceTxt and is returned unchanged, so
        // whatever that helper yields, an empty string included, goes to the page.
        val device = FileUtils.getSDDeviceTxt()
        Logcat.d("getDeviceFingerPrint---> $device")
        return device
    }

    /**
     * 获取商米设备SN码
     * 方案优先级：ro.sunmi.serial > Build.getSerial() > Build.SERIAL > ro.serialno
     */
    @JavascriptInterface
    fun getSunmiDeviceSN(): String {
        // Tries four sources in order and returns the first one that is non-empty and not
        // "unknown" in any letter case; each hit is logged and recorded with AppLogger.systemEvent
        // naming its source. When all four come back empty the result is the empty string. The
        // outer catch turns any exception not caught inside a step into an empty string, which
        // ends the search early.
        if (blockIfNoPrivacyConsent("getSunmiDeviceSN")) {
            return ""
        }
        Logcat.d("AndroidInterface", "开始获取商米设备SN码...")
        
        try {
            // 方案1：通过系统属性读取商米专用SN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Step 1 runs only on API 30 (R) and above. SystemProperties is a hidden framework
                // class, so it is reached by reflection; get(key, default) is static, hence invoke
                // with a null receiver, and the empty default makes a missing property come back
                // as an empty string.
                try {
                    val systemPropertiesClass = Class.forName("android.os.SystemProperties")
                    val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
                    val sunmiSerial = getMethod.invoke(null, "ro.sunmi.serial", "") as String
                    
                    if (sunmiSerial.isNotEmpty() && !sunmiSerial.equals("unknown", ignoreCase = true)) {
                        Logcat.i("AndroidInterface", "通过ro.sunmi.serial获取到SN: $sunmiSerial")
                        AppLogger.systemEvent("AndroidInterface", "获取设备SN", "商米专用属性,SN=$sunmiSerial")
                        return sunmiSerial
                    } else {
                        Logcat.d("AndroidInterface", "ro.sunmi.serial返回空值或unknown")
                    }
                } catch (e: Exception) {
                    Logcat.w("AndroidInterface", "读取ro.sunmi.serial失败: ${e.message}")
                }
            }
            
            // 方案2：Android 8.0+ 标准API（需要 READ_PHONE_STATE 权限）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Step 2 uses Build.getSerial, which exists from API 26 (O) and throws
                // SecurityException when the phone-state permission is missing. That exception is
                // caught so the search moves on; any other exception type jumps to the outer
                // catch.
                try {
                    val serial = Build.getSerial()
                    if (serial.isNotEmpty() && !serial.equals("unknown", ignoreCase = true)) {
                        Logcat.i("AndroidInterface", "通过Build.getSerial()获取到SN: $serial")
                        AppLogger.systemEvent("AndroidInterface", "获取设备SN", "Build.getSerial(),SN=$serial")
                        return serial
                    }
                    Logcat.d("AndroidInterface", "Build.getSerial()返回: $serial")
                } catch (e: SecurityException) {
                    Logcat.w("AndroidInterface", "Build.getSerial()需要READ_PHONE_STATE权限: ${e.message}")
                }
            }
            
            // 方案3：Build.SERIAL降级方案
            val serial = Build.SERIAL
            // Step 3 reads the deprecated Build.SERIAL field with the same emptiness and "unknown"
            // test as the steps before it.
            if (serial.isNotEmpty() && !serial.equals("unknown", ignoreCase = true)) {
                Logcat.i("AndroidInterface", "通过Build.SERIAL获取到SN: $serial")
                AppLogger.systemEvent("AndroidInterface", "获取设备SN", "Build.SERIAL,SN=$serial")
                return serial
            }
            Logcat.d("AndroidInterface", "Build.SERIAL返回: $serial")
            
            // 方案4：系统属性读取
            val systemPropertiesSerial = getSerialNumberFromSystemProperties()
            // Step 4 uses ro.serialno. The helper already maps "unknown" and reflection failures
            // to an empty string, so only emptiness needs testing here.
            if (systemPropertiesSerial.isNotEmpty()) {
                Logcat.i("AndroidInterface", "通过ro.serialno获取到SN: $systemPropertiesSerial")
                AppLogger.systemEvent("AndroidInterface", "获取设备SN", "ro.serialno,SN=$systemPropertiesSerial")
                return systemPropertiesSerial
            }
            
            Logcat.e("AndroidInterface", "所有方案均未能获取到有效的SN码")
            AppLogger.systemEvent("AndroidInterface", "获取设备SN", "失败:所有方案均返回空值")
            return ""
            
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "获取设备序列号异常: ${e.message}")
            AppLogger.e("AndroidInterface", "获取设备SN失败", e)
            return ""
        }
    }
    
    /**
     * 通过SystemProperties获取序列号（内部方法）
     */
    private fun getSerialNumberFromSystemProperties(): String {
        // Reflective read of ro.serialno with "unknown" as the default, so an absent property, a
        // literal "unknown" in any case and any reflection failure all become "". Example: a
        // device reporting ABC123 returns ABC123, while one reporting UNKNOWN returns "".
        return try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
            val serial = getMethod.invoke(null, "ro.serialno", "unknown") as String
            Logcat.d("AndroidInterface", "通过ro.serialno获取序列号: $serial")
            if (!serial.equals("unknown", ignoreCase = true)) serial else ""
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "SystemProperties获取序列号失败: ${e.message}")
            ""
        }
    }

    /**
     * 获取设备唯一标识符
     * 优先使用ANDROID_ID，失败时降级到硬件序列号
     */
    @JavascriptInterface
    fun getDeviceUniqueId(): String {
        // Preference order is ANDROID_ID, then the hardware serial, then the device fingerprint.
        // The chosen value is logged and recorded with AppLogger.systemEvent. An exception
        // anywhere falls back to the fingerprint, and if that throws too the result is an empty
        // string.
        if (blockIfNoPrivacyConsent("getDeviceUniqueId")) {
            return ""
        }
        
        return try {
            // 方案1：使用ANDROID_ID
            val androidId = Settings.Secure.getString(acontext.contentResolver, Settings.Secure.ANDROID_ID)
            Logcat.d("AndroidInterface", "ANDROID_ID: $androidId")
            
            // 验证ANDROID_ID的有效性
            if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
                // Reached when ANDROID_ID is null, empty, or equal to the one fixed value rejected
                // above; any other ANDROID_ID is returned exactly as read.
                Logcat.w("AndroidInterface", "ANDROID_ID无效，尝试使用序列号")
                
                // 方案2：降级使用硬件序列号
                val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Unlike getSunmiDeviceSN, this path never reads SystemProperties. A
                    // SecurityException from getSerial drops straight to Build.SERIAL, and below
                    // API 26 Build.SERIAL is the only source.
                    try {
                        Build.getSerial()
                    } catch (e: SecurityException) {
                        Logcat.w("AndroidInterface", "无READ_PHONE_STATE权限，使用SERIAL")
                        @Suppress("DEPRECATION")
                        Build.SERIAL
                    }
                } else {
                    @Suppress("DEPRECATION")
                    Build.SERIAL
                }
                
                // An empty or "unknown" serial, in any case, moves on to the fingerprint, which
                // can itself be empty; any other serial becomes the ID.
                if (serial.isNullOrEmpty() || serial.equals("unknown", ignoreCase = true)) {
                    Logcat.w("AndroidInterface", "序列号无效，使用设备指纹")
                    // 方案3：使用设备指纹（兜底方案）
                    getDeviceFingerPrint()
                } else {
                    serial
                }
            } else {
                androidId
            }.also {
                // Runs for whichever branch produced the value, including an empty fingerprint, so
                // the log shows exactly what the page received.
                Logcat.d("AndroidInterface", "成功获取设备唯一ID: $it")
                AppLogger.systemEvent("AndroidInterface", "获取设备唯一ID", "ID=$it")
            }
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "获取设备唯一ID失败: ${e.message}")
            AppLogger.e("AndroidInterface", "获取设备唯一ID失败", e)
            // 返回设备指纹作为兜底
            try {
                getDeviceFingerPrint()
            } catch (e2: Exception) {
                ""
            }
        }
    }

    /**
     * 兼容旧版本的方法
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        // Same consent gating and the same result as getDeviceUniqueId, since this method only
        // delegates to it.
        return getDeviceUniqueId()
    }

    /**
     * 写入拍照水印元数据
     */
    @JavascriptInterface
    fun setPhotoWatermarkMeta(json: String) {
        // The raw JSON string goes to PhotoWatermarkStore.update without parsing and without a
        // consent check here; how malformed input is handled is decided by that store.
        PhotoWatermarkStore.update(json)
    }

    /**
     * 获取打印机标识符
     * @return 打印机标识符，未连接打印设备时为空
     */
    @JavascriptInterface
    fun getPrinterIdentifier(): String {
        if (blockIfNoPrivacyConsent("getPrinterIdentifier")) {
            return ""
        }
        return try {
            // The SN lookup runs before the printer check on every call, even when the result ends
            // up being a Bluetooth address. As a result, each call also produces the SN log and
            // systemEvent entries.
            val sunmiSN = getSunmiDeviceSN()
            // Same printer priority as printTicket and testPrint. With mSunmiService present and
            // SN ABC123 the result is SUNMI_SN:ABC123; with an empty SN it is SUNMI_SN:SUNMI_V2.
            // The IZKC branch also uses the device SN as its suffix. With no printer service and a
            // non-blank selectMac m the result is BLUETOOTH:m, and with none of these it is empty.
            when {
                CoreApplication.selectPrinter != null -> {
                    // 商米V2s打印机
                    val idSuffix = if (sunmiSN.isNotBlank()) sunmiSN else "SUNMI_V2S"
                    "SUNMI_SN:$idSuffix"
                }
                CoreApplication.mSunmiService != null -> {
                    // 商米V2打印机
                    val idSuffix = if (sunmiSN.isNotBlank()) sunmiSN else "SUNMI_V2"
                    "SUNMI_SN:$idSuffix"
                }
                CoreApplication.mIzkcService != null -> {
                    // 佳博打印机
                    val idSuffix = if (sunmiSN.isNotBlank()) sunmiSN else "IZKC"
                    "IZKC_ID:$idSuffix"
                }
                else -> {
                    val mac = CoreApplication.selectMac
                    if (mac.isNotBlank()) "BLUETOOTH:$mac" else ""
                }
            }
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "getPrinterIdentifier failed: ${e.message}")
            ""
        }
    }

    /**
     * 网页点击手机号调用系统拨号盘
     * 仅拉起拨号界面，不申请通话权限
     */
    @JavascriptInterface
    fun dialPhone(phone: String) {
        if (blockIfNoPrivacyConsent("dialPhone")) {
            return
        }
        // 仅允许数字和+，过滤异常字符
        val safePhone = buildString {
            // Keeps only characters for which Char.isDigit is true, which includes non-ASCII
            // digits, plus '+'. For example "+1 (23) 4-5" becomes "+12345". Spaces, dashes and
            // characters such as ';' or '#' that could add parts to the tel: URI are dropped.
            phone.forEach { c ->
                if (c.isDigit() || c == '+') append(c)
            }
        }
        // When nothing is left after filtering, no dialer opens and nothing is reported to the
        // page.
        if (safePhone.isEmpty()) return

        // 有Activity时在UI线程拉起拨号器，无Activity时不处理
        val activity = getCurrentActivity()
        // startActivity is posted to the UI thread because bridge calls arrive on a WebView
        // background thread. Failures such as no app handling ACTION_DIAL are caught and logged.
        // With no current activity the request is dropped silently.
        if (activity != null) {
            activity.runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$safePhone"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Logcat.e("AndroidInterface", "dialPhone failed: ${e.message}")
                }
            }
        }
    }

    @JavascriptInterface
    fun setH5Host(url: String) {
        // H5UrlResolver.normalize decides what is acceptable. An empty result is treated as a
        // rejection and leaves the stored h5_host untouched; otherwise the normalized form, not
        // the raw input, is saved.
        val normalized = H5UrlResolver.normalize(url)
        if (normalized.isEmpty()) {
            return
        }
        putMMString("h5_host", normalized)
    }

    @JavascriptInterface
    fun setLocale(lang: String) {
        try {
            // An empty or null language tag is ignored. Anything else is passed to
            // CoreApplication.applyLocale, and failures there are only logged, never reported to
            // the page.
            if (TextUtils.isEmpty(lang)) {
                return
            }
            CoreApplication.applyLocale(acontext, lang)
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "setLocale failed: ${e.message}")
        }
    }

    /**
     * 文字转语音
     */
    @JavascriptInterface
    fun broadcast(msg: String) {
        // This class produces no speech itself; it forwards the text unchanged as
        // WebType.PlayVoice and leaves playback to whoever owns the callback.
        try {
            // 回调播放语音
            callBack(WebType.PlayVoice, msg)
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "语音播报失败: ${e.message}")
            // 失败时再次回调
            callBack(WebType.PlayVoice, msg)
        }
    }

    /**
     * 显示消息通知
     */
    @JavascriptInterface
    fun showNotification(msg: String) {
        try {
            // A new NotificationHelper is built for each message; any failure is only logged, so
            // the page gets no signal either way.
            NotificationHelper(acontext).showBroadcastNotification(msg)
            Logcat.i("AndroidInterface", "消息通知显示成功: $msg")
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "消息通知失败: ${e.message}")
        }
    }

    /**
     * 测试打印
     */
    @JavascriptInterface
    fun testPrint() {
        // Shows loading first, then prints a short centred test line on the first available back
        // end, using the same priority as printTicket. The three built-in branches send
        // HideLoading themselves right after queuing. The Bluetooth branch sends BluePrintTextTest
        // instead, so hiding the loading view is left to that handler. Unlike printTicket there is
        // no cooldown here.
        callBack(WebType.ShowLoading, "")
        when {
            CoreApplication.selectPrinter != null -> {
                // 商米V2s打印机
                CoreApplication.selectPrinter?.lineApi()?.let { lineApi ->
                    lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                    lineApi.printText(
                        acontext.getString(R.string.sunmi_print_test),
                        TextStyle.getStyle().setTextSize(36).enableBold(true)
                    )
                    lineApi.autoOut()

                    callBack(WebType.HideLoading, "")
                }
            }
            CoreApplication.mSunmiService != null -> {
                // 商米V2打印机
                CoreApplication.mSunmiService?.let { service ->
                    service.printerInit(mSunmiCallback)
                    // The SunmiPrinterService routines below use the alignment codes 0 for left, 1
                    // for centre and 2 for right, as their inline notes show.
                    service.setAlignment(1, mSunmiCallback) // 居中
                    service.setFontSize(36f, mSunmiCallback) // 标题字体
                    // Bold stays on as printer state until fontBold(service, false) is sent. Every
                    // SunmiPrinterService layout routine below begins with printerInit before
                    // setting its own styles.
                    fontBold(service) // 加粗

                    service.printText(acontext.getString(R.string.sunmi_print_test), mSunmiCallback)
                    service.lineWrap(2, mSunmiCallback) // 多走2行

                    callBack(WebType.HideLoading, "")
                }

            }

            CoreApplication.mIzkcService != null -> {
                CoreApplication.mIzkcService?.apply {
                    printGBKText("\n")

                    // 居中加粗标题
                    printTextAlgin(acontext.getString(R.string.izkc_print_test), 1, 15, 1)

                    printGBKText("\n\n")

                    callBack(WebType.HideLoading, "")
                }
            }

            else -> {
                // 其他：交由蓝牙打印测试文本
                callBack(WebType.BluePrintTextTest, "")
            }
        }
    }

    /**
     * 扫码
     */
    @JavascriptInterface
    fun goCameraScanActivity() {
        // All three camera entry points share one consent dialog; they differ only in the WebType
        // handed to callBack once the user has agreed.
        confirmAndStartCameraFeature(WebType.CameraScan)
    }


    /**
     * 二维码扫码
     */
    @JavascriptInterface
    fun goQRCodeScanActivity() {
        confirmAndStartCameraFeature(WebType.QRCodeScan)
    }

    /**
     * 开启相机进行拍摄
     */
    @JavascriptInterface
    fun goCameraActivity() {
        confirmAndStartCameraFeature(WebType.GoCamera)
    }
    
    /**
     * 确保Activity可用并显示权限提示对话框
     */
    private fun confirmAndStartCameraFeature(type: WebType) {
        // The activity is checked first because the dialog needs a live window. An unusable
        // activity drops the request even when consent was already given, so the callback does not
        // run either.
        val activity = getCurrentActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            Logcat.w("AndroidInterface", "当前Activity不可用，忽略相机调用: ${type.name}")
            return
        }

        // With stored consent the callback runs at once on the calling thread, which for a page
        // call is the WebView bridge thread, not the UI thread.
        val granted = getMMBoolean(CAMERA_FEATURE_CONSENT_KEY, false)
        if (granted) {
            callBack(type, "")
            return
        }

        // Without consent the dialog is built on the UI thread. Continue stores consent and then
        // calls back, so later requests skip the dialog. Cancel only logs and stores nothing, so
        // the dialog appears again on the next request.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("使用相机功能")
                .setMessage("该功能需要使用相机，点击继续后才会申请相机权限。")
                .setPositiveButton("继续") { _, _ ->
                    putMMBoolean(CAMERA_FEATURE_CONSENT_KEY, true)
                    callBack(type, "")
                }
                .setNegativeButton("取消") { _, _ ->
                    Logcat.i("AndroidInterface", "用户取消打开相机功能: ${type.name}")
                }
                .show()
        }
    }

    /**
     * 车牌查询
     */
    @JavascriptInterface
    fun goQueryCarCard() {
        // Unlike the camera entry points, this request does not go through the consent dialog or
        // the activity check; it calls back immediately.
        callBack(WebType.CameraSanExtra, "")
    }


    // 商米V2打印机--start

    /**
     * 设置加粗
     */
    private fun fontBold(service: SunmiPrinterService, isBold: Boolean = true) {
        // Sends a three-byte raw command whose last byte is 1 to turn bold on or 0 to turn it off.
        // The setting persists on the printer until it is changed again.
        val boldCommand = byteArrayOf(0x1B, 0x45, (if (isBold) 1 else 0).toByte())
        service.sendRAWData(boldCommand, mSunmiCallback)
    }

    /**
     * 应用正文样式
     */
    private fun applyBodyStyle(service: SunmiPrinterService) {
        // Body style used after a title: left aligned, size 24, bold off. Unlike the default
        // fishing receipt and the shift report, it changes these three settings without calling
        // printerInit first.
        service.setAlignment(0, mSunmiCallback) // 左对齐
        service.setFontSize(24f, mSunmiCallback) // 正文字体
        fontBold(service, false) // 取消加粗
    }

    /**
     * 完成打印并切纸
     */
    private fun finishAndCut(service: SunmiPrinterService) {
        // Feeds three lines and then cuts. Any Throwable from cutPaper is caught and replaced by
        // two more feeds, five in all, so a ticket still comes out on printers that refuse the
        // cut.
        service.lineWrap(3, mSunmiCallback)
        try {
            service.cutPaper(mSunmiCallback)
        } catch (t: Throwable) {
            // 不支持切纸的设备改为走纸
            service.lineWrap(2, mSunmiCallback)
        }
    }

    /**
     * 显示单行数据
     */
    private fun displayLine(
        service: SunmiPrinterService,
        title: String,
        value: String,
        isEnd: Boolean = true,
        isAllBold: Boolean = false
    ) {
        // Prints "title：" in bold, then the value. With isAllBold false, bold is switched off
        // before the value; with true it stays on through the value and is switched off
        // afterwards, so bold ends off in both cases. With isEnd false no newline follows, so the
        // next call continues on the same printed line.
        fontBold(service)
        service.printText("$title：", mSunmiCallback)
        if (!isAllBold) {
            fontBold(service, false)
        }
        service.printText(if (isEnd) value + "\n" else value, mSunmiCallback)
        if (isAllBold) {
            fontBold(service, false)
        }
    }

    /**
     * 显示单行数据 佳博
     */
    private fun displayLine(
        service: IZKCService,
        title: String,
        value: String,
        isEnd: Boolean = true,
        isAllBold: Boolean = false
    ) {
        // Same layout as the SunmiPrinterService version, but printTextWithFont takes the style
        // flag on each call. The title always gets flag 1, the value gets 1 only when isAllBold is
        // true, and both use normalFontSize.
        service.printTextWithFont("$title：", 1, normalFontSize)
        service.printTextWithFont(if (isEnd) value + "\n" else value, if (isAllBold) 1 else 0, normalFontSize)
    }

    /**
     * Dispatches on the "layout" key. The named layouts read their fields from the nested "data"
     * object, or from the top level when "data" is absent or not an object. Any other layout, an
     * empty one included, prints the default fishing receipt below using only top-level fields.
     */
    private fun printByShangmiV2(jsonObj: JSONObject) {
        Logcat.d("-----> printTicket 有商米V2打印模块")
        val layout = jsonObj.optString("layout", "")
        val data = jsonObj.optJSONObject("data") ?: jsonObj
        if (layout == "general_fishing") {
            printGeneralFishingByShangmiV2(data)
            return
        }
        if (layout == "parking_entry") {
            printParkingEntryByShangmiV2(data)
            return
        }
        if (layout == "parking_receipt") {
            printParkingReceiptByShangmiV2(data)
            return
        }
        if (layout == "shift_report") {
            printShiftReportByShangmiV2(data)
            return
        }

        // mSunmiCallback is passed to every call, so a raised exception anywhere in the job hides
        // the loading view and shows the failure toast.
        CoreApplication.mSunmiService?.let { service ->
            // 初始化打印机
            service.printerInit(mSunmiCallback)
            service.setAlignment(1, mSunmiCallback) // 居中
            service.setFontSize(36f, mSunmiCallback) // 标题字体
            fontBold(service) // 加粗

            // 打印标题
            service.printText(acontext.getString(R.string.fishing_receipt_title), mSunmiCallback)

            // The second printerInit drops the title formatting, so the body needs only alignment
            // and size; each displayLine then turns its own bold on and off.
            service.printerInit(mSunmiCallback) // 刷新参数 打印机默认字体
            service.setAlignment(0, mSunmiCallback) // 左对齐
            service.setFontSize(24f, mSunmiCallback) // 正文字体

            service.printText("------------------------------\n", mSunmiCallback)

            // 钓码
            if (jsonObj.optString("parkMode", "") == "0") {
                // The serial-number line prints only when parkMode reads as the string "0". A
                // missing key gives "" and skips the line, while a numeric 0 also matches because
                // optString converts numbers to text.
                displayLine(
                    service,
                    acontext.getString(R.string.serial_number),
                    jsonObj.optString("fishingNumberText", "")
                )
            }

            // 手机号
            displayLine(
                service,
                acontext.getString(R.string.phone_number),
                jsonObj.optString("carNo", "")
            )

            // 开竿时间
            displayLine(
                service,
                acontext.getString(R.string.fishing_start_time),
                jsonObj.optString("inTime", "")
            )

            // Ticket type is printed with isEnd = false, so the spot number follows on the same
            // line; the discount and supplement amounts are paired on one line the same way.
            displayLine(
                service,
                acontext.getString(R.string.fishing_end_time),
                jsonObj.optString("endTime", "")
            )


            // 票据类别
            displayLine(
                service,
                acontext.getString(R.string.ticket_type),
                jsonObj.optString("carType", ""),
                isEnd = false
            )

            // 钓位号
            displayLine(
                service,
                acontext.getString(R.string.fishing_spot_number),
                jsonObj.optString("spaceCode", "")
            )

            service.printText("------------------------------\n", mSunmiCallback)

            // 应收金额
            displayLine(
                service,
                acontext.getString(R.string.receivable_amount),
                jsonObj.optString("totalFee", "")
            )

            // 优惠金额
            displayLine(
                service,
                acontext.getString(R.string.discount_amount),
                jsonObj.optString("freeMoney", ""),
                isEnd = false
            )

            // 补缴金额
            displayLine(
                service,
                acontext.getString(R.string.supplement_amount),
                jsonObj.optString("supplement", "")
            )

            service.printText("------------------------------\n", mSunmiCallback)

            // 应付金额
            displayLine(
                service,
                acontext.getString(R.string.payable_amount),
                jsonObj.optString("needPay", ""),
                isAllBold = true
            )

            // Amounts and balance are printed exactly as the page sent them, with no formatting or
            // currency unit added here.
            displayLine(
                service,
                acontext.getString(R.string.member_balance),
                jsonObj.optString("balance", "")
            )

            service.lineWrap(1, mSunmiCallback)

            // 打印二维码
            val qrCodeBase64 = jsonObj.optString("qrCodeBase64", "")
            // The QR block is optional. Glide decodes the string into a 240 by 240 bitmap and
            // get() blocks until it is ready. Any load failure leaves qrImage null and skips the
            // whole block, including the pay hint and the message, without reporting an error.
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                var qrImage: Bitmap? = null
                try {
                    qrImage = if (qrCodeBase64.isNotEmpty()) {
                        Glide.with(acontext)
                            .asBitmap()
                            .load(qrCodeBase64)
                            .submit(240, 240)
                            .get()
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // 图片加载失败
                    qrImage = null
                }

                // Alignment is set to centre for the image and back to left at the end of the
                // block, because alignment persists on the printer and the tips section that
                // follows is left aligned.
                if (qrImage != null) {
                    service.setAlignment(1, mSunmiCallback)
                    service.printBitmap(qrImage, mSunmiCallback)

                    fontBold(service)
                    service.lineWrap(1, mSunmiCallback)
                    service.printText(acontext.getString(R.string.scan_qrcode_to_pay), mSunmiCallback)
                    fontBold(service, false)
                    service.printText("${jsonObj.optString("message", "")}\n", mSunmiCallback)

                    service.setAlignment(0, mSunmiCallback)
                    service.printText("------------------------------\n", mSunmiCallback)
                }
            }

            // 温馨提示
            service.setAlignment(0, mSunmiCallback)

            fontBold(service)
            service.printText(acontext.getString(R.string.warm_tips), mSunmiCallback)
            fontBold(service, false)
            service.printText("${jsonObj.optString("warmTip", "")}\n", mSunmiCallback)

            service.lineWrap(1, mSunmiCallback)
            // The park name closes the ticket right aligned, followed by five feeds instead of
            // finishAndCut, so this default layout does not cut the paper.
            service.setAlignment(2, mSunmiCallback) // 居右
            fontBold(service)
            service.printText("${jsonObj.optString("parkName", "")}\n", mSunmiCallback)

            // 走纸5行
            service.lineWrap(5, mSunmiCallback)

            // HideLoading here means the commands were handed to the service, not that paper came
            // out; printer errors arrive later through mSunmiCallback.
            callBack(WebType.HideLoading, "")
        }
    }

    private fun printGeneralFishingByShangmiV2(data: JSONObject) {
        CoreApplication.mSunmiService?.let { service ->
            val bitmap = FishingTicketBitmapFactory.createHorizontalTicket(data)
            // The whole ticket is one bitmap from
            // FishingTicketBitmapFactory.createHorizontalTicket, printed centred with three feeds
            // and no cut; all field content and layout are decided by that factory.
            service.printerInit(mSunmiCallback)
            service.setAlignment(1, mSunmiCallback) // 居中
            service.printBitmap(bitmap, mSunmiCallback)
            service.lineWrap(3, mSunmiCallback)
            callBack(WebType.HideLoading, "")
        }
    }

    private fun printParkingEntryByShangmiV2(data: JSONObject) {
        CoreApplication.mSunmiService?.let { service ->
            service.printerInit(mSunmiCallback)
            service.setAlignment(1, mSunmiCallback)
            service.setFontSize(36f, mSunmiCallback)
            fontBold(service)
            service.printText(acontext.getString(R.string.parking_receipt_title), mSunmiCallback)

            applyBodyStyle(service)
            service.printText("------------------------------\n", mSunmiCallback)

            // The road line appears only when isRoad is true. optBoolean treats a missing or
            // non-boolean value as false, except the strings "true" and "false", which it parses.
            if (data.optBoolean("isRoad", false)) {
                displayLine(
                    service,
                    acontext.getString(R.string.parking_spot),
                    data.optString("roadName", "")
                )
            }

            displayLine(
                service,
                acontext.getString(R.string.license_plate),
                data.optString("carNo", "")
            )
            displayLine(
                service,
                acontext.getString(R.string.entry_time),
                data.optString("inTime", "")
            )

            // When isParkCode is true, the vehicle type is printed without a newline and the berth
            // number follows on the same line. When it is false, the vehicle type ends its own
            // line and no berth is shown.
            val isParkCode = data.optBoolean("isParkCode", false)
            displayLine(
                service,
                acontext.getString(R.string.vehicle_type),
                data.optString("carType", ""),
                isEnd = !isParkCode
            )
            if (isParkCode) {
                displayLine(
                    service,
                    acontext.getString(R.string.parking_berth_number),
                    data.optString("spaceCode", "")
                )
            }

            displayLine(
                service,
                acontext.getString(R.string.toll_collector),
                data.optString("tollmanId", "")
            )

            // Arrears summary. With both flags true, ownTotal 3 and ownNum 45, the text is 3, the
            // count unit, the total prefix, 45 and the currency unit, in that order. With only
            // isOweNum set it starts at the prefix; with neither flag it is empty and the line is
            // skipped. Values are not checked, so a true flag with a missing number still adds its
            // units.
            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append(acontext.getString(R.string.count_unit))
                }
                if (isOweNum) {
                    append(acontext.getString(R.string.total_prefix))
                    append(data.optString("ownNum", ""))
                    append(acontext.getString(R.string.currency_unit))
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(
                    service,
                    acontext.getString(R.string.arrears_statistics),
                    owe,
                    isAllBold = true
                )
            }

            service.printText("------------------------------\n", mSunmiCallback)
            service.lineWrap(1, mSunmiCallback)

            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                // Same optional QR block as the default receipt: decoded at 240 by 240, and any
                // failure skips the block silently.
                val qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(240, 240).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    service.setAlignment(1, mSunmiCallback)
                    service.printBitmap(qrImage, mSunmiCallback)

                    fontBold(service)
                    service.lineWrap(1, mSunmiCallback)
                    service.printText(acontext.getString(R.string.scan_qrcode_to_pay), mSunmiCallback)
                    fontBold(service, false)
                    service.printText("${data.optString("message", "")}\n", mSunmiCallback)
                    service.setAlignment(0, mSunmiCallback)
                    service.printText("------------------------------\n", mSunmiCallback)
                }
            }

            service.setAlignment(0, mSunmiCallback)
            fontBold(service)
            service.printText(acontext.getString(R.string.warm_tips), mSunmiCallback)
            fontBold(service, false)
            service.printText("${data.optString("warmTip", "")}\n", mSunmiCallback)

            service.lineWrap(1, mSunmiCallback)
            service.setAlignment(2, mSunmiCallback)
            fontBold(service)
            service.printText("${data.optString("parkName", "")}\n", mSunmiCallback)
            // Unlike the default fishing layout, both parking layouts end with finishAndCut.
            finishAndCut(service)

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Labels come from the data with built-in Chinese defaults, so the page can relabel every
     * field. There are two body shapes: structured income fields when accountLabel or
     * totalIncomeLabel is present, otherwise a free list from the "lines" array. Title and body
     * use sizes 32 and 22, smaller than the receipts.
     */
    private fun printShiftReportByShangmiV2(data: JSONObject) {
        CoreApplication.mSunmiService?.let { service ->
            service.printerInit(mSunmiCallback)
            service.setAlignment(1, mSunmiCallback)
            service.setFontSize(32f, mSunmiCallback)
            fontBold(service)
            service.printText(data.optString("title", "班次报表") + "\n", mSunmiCallback)

            // printerInit clears the title formatting before the left-aligned size-22 body.
            service.printerInit(mSunmiCallback)
            service.setAlignment(0, mSunmiCallback)
            service.setFontSize(22f, mSunmiCallback)
            service.printText("------------------------------\n", mSunmiCallback)

            // The presence of either label key, even with an empty value, selects the structured
            // form, because has() looks only at the key.
            val hasShiftFields = data.has("accountLabel") || data.has("totalIncomeLabel")
            if (hasShiftFields) {
                val shiftName = data.optString("shiftLabel", "")
                // The shift name is printed as label and value followed by two spaces and no
                // newline, so the account line continues on the same printed line.
                if (!TextUtils.isEmpty(shiftName)) {
                    val shiftFieldLabel = data.optString("shiftFieldLabel", "班次")
                    fontBold(service)
                    service.printText("$shiftFieldLabel：", mSunmiCallback)
                    fontBold(service, false)
                    service.printText("$shiftName  ", mSunmiCallback)
                }
                displayLine(
                    service,
                    data.optString("accountLabel", "账号名称"),
                    data.optString("account", "")
                )
                displayLine(
                    service,
                    data.optString("totalIncomeLabel", "总收入"),
                    data.optString("totalIncome", "")
                )
                // Cash income ends without a newline; bold is then forced off, two spaces are
                // printed, and the QR income completes the same line. With cash 100 and QR 50,
                // both label–value pairs come out on one line.
                displayLine(
                    service,
                    data.optString("cashIncomeLabel", "现金收入"),
                    data.optString("cashIncome", ""),
                    isEnd = false
                )
                fontBold(service, false)
                service.printText("  ", mSunmiCallback)
                displayLine(
                    service,
                    data.optString("qrIncomeLabel", "二维码收入"),
                    data.optString("qrIncome", "")
                )
            } else {
                // Free-form fallback: each non-empty entry of "lines" prints as its own body line,
                // and empty entries are skipped. A missing or non-array "lines" prints nothing
                // between the two rules.
                val lines = data.optJSONArray("lines")
                if (lines != null) {
                    for (i in 0 until lines.length()) {
                        val line = lines.optString(i, "")
                        if (TextUtils.isEmpty(line)) {
                            continue
                        }
                        service.printText("$line\n", mSunmiCallback)
                    }
                }
            }
            service.printText("------------------------------\n", mSunmiCallback)
            // The print-time line appears only when printTime is non-empty, and the park name only
            // when parkName is non-empty; both labels can also be overridden by the page.
            val printTimeLabel = data.optString("printTimeLabel", "打印时间")
            val printTime = data.optString("printTime", "")
            if (!TextUtils.isEmpty(printTime)) {
                displayLine(service, printTimeLabel, printTime)
            }
            val parkName = data.optString("parkName", "")
            if (!TextUtils.isEmpty(parkName)) {
                service.setAlignment(2, mSunmiCallback)
                fontBold(service)
                service.printText("$parkName\n", mSunmiCallback)
            }
            finishAndCut(service)

            callBack(WebType.HideLoading, "")
        }
    }

    // 商米V2打印机--end


    private fun printShiftReportByShangmiV2s(data: JSONObject) {
        CoreApplication.selectPrinter?.lineApi()?.let { lineApi ->
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            lineApi.printText(
                data.optString("title", "班次报表") + "\n",
                TextStyle.getStyle().setTextSize(32).enableBold(true).setAlign(Align.CENTER)
            )
            // Same data contract as the SunmiPrinterService shift report, built through LineApi.
            dividingLine(lineApi)

            // Unlike the other two shift reports, the shift name gets its own line whenever it is
            // non-empty, even when the free-form lines are used.
            val shiftName = data.optString("shiftLabel", "")
            if (!TextUtils.isEmpty(shiftName)) {
                displayLine(
                    lineApi,
                    data.optString("shiftFieldLabel", "班次"),
                    shiftName
                )
            }

            val hasShiftFields = data.has("accountLabel") || data.has("totalIncomeLabel")
            if (hasShiftFields) {
                displayLine(
                    lineApi,
                    data.optString("accountLabel", "账号名称"),
                    data.optString("account", "")
                )
                displayLine(
                    lineApi,
                    data.optString("totalIncomeLabel", "总收入"),
                    data.optString("totalIncome", "")
                )
                // Cash and QR income take separate lines here, while the other two back ends pair
                // them on one line.
                displayLine(
                    lineApi,
                    data.optString("cashIncomeLabel", "现金收入"),
                    data.optString("cashIncome", "")
                )
                displayLine(
                    lineApi,
                    data.optString("qrIncomeLabel", "二维码收入"),
                    data.optString("qrIncome", "")
                )
            } else {
                val lines = data.optJSONArray("lines")
                if (lines != null) {
                    for (i in 0 until lines.length()) {
                        val line = lines.optString(i, "")
                        if (TextUtils.isEmpty(line)) {
                            continue
                        }
                        // Each free-form line starts a fresh default line and is printed at size
                        // 24, regardless of label sizes.
                        lineApi.initLine(BaseStyle.getStyle())
                        lineApi.printText(line + "\n", TextStyle.getStyle().setTextSize(24))
                    }
                }
            }
            dividingLine(lineApi)

            val printTime = data.optString("printTime", "")
            if (!TextUtils.isEmpty(printTime)) {
                displayLine(lineApi, data.optString("printTimeLabel", "打印时间"), printTime)
            }
            val parkName = data.optString("parkName", "")
            if (!TextUtils.isEmpty(parkName)) {
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
                lineApi.printText(
                    "$parkName\n",
                    TextStyle.getStyle().enableBold(true).setAlign(Align.RIGHT)
                )
            }

            // 结尾留白
            lineApi.printDividingLine(DividingLine.EMPTY, 12)

            // 输出打印内容
            lineApi.autoOut()

            // HideLoading follows autoOut. Nothing is cut; the job only leaves a blank gap at the
            // end.
            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Shift report for IZKCService, with the same two body shapes and label overrides as the
     * SunmiPrinterService version. The title and park name are trimmed before printing. Body lines
     * take their size from the normalFontSize that displayLine passes on each call.
     */
    private fun printShiftReportByJiaBo(data: JSONObject) {
        CoreApplication.mIzkcService?.apply {
            printGBKText("\n")
            val title = data.optString("title", "班次报表").trim()
            printTextAlgin(title, 1, 15, 1)

            printGBKText("------------------------------\n")
            val hasShiftFields = data.has("accountLabel") || data.has("totalIncomeLabel")
            if (hasShiftFields) {
                val shiftName = data.optString("shiftLabel", "")
                if (!TextUtils.isEmpty(shiftName)) {
                    val shiftFieldLabel = data.optString("shiftFieldLabel", "班次")
                    printTextWithFont("$shiftFieldLabel：", 1, normalFontSize)
                    printTextWithFont("$shiftName  ", 0, normalFontSize)
                }

                displayLine(
                    this,
                    data.optString("accountLabel", "账号名称"),
                    data.optString("account", "")
                )
                displayLine(
                    this,
                    data.optString("totalIncomeLabel", "总收入"),
                    data.optString("totalIncome", "")
                )
                displayLine(
                    this,
                    data.optString("cashIncomeLabel", "现金收入"),
                    data.optString("cashIncome", ""),
                    isEnd = false
                )
                // The cash line ends without a newline, and two spaces separate it from the QR
                // income on the same line.
                printGBKText("  ")
                displayLine(
                    this,
                    data.optString("qrIncomeLabel", "二维码收入"),
                    data.optString("qrIncome", "")
                )
            } else {
                val lines = data.optJSONArray("lines")
                if (lines != null) {
                    for (i in 0 until lines.length()) {
                        val line = lines.optString(i, "")
                        if (TextUtils.isEmpty(line)) {
                            continue
                        }
                        printGBKText("$line\n")
                    }
                }
            }
            printGBKText("------------------------------\n")
            val printTimeLabel = data.optString("printTimeLabel", "打印时间")
            val printTime = data.optString("printTime", "")
            if (!TextUtils.isEmpty(printTime)) {
                displayLine(this, printTimeLabel, printTime)
            }
            val parkName = data.optString("parkName", "")
            if (!TextUtils.isEmpty(parkName)) {
                printTextAlgin(parkName.trim(), 1, 12, 2)
            }
            // Five blank lines after the park name feed the paper; no cut command is sent on this
            // back end.
            printGBKText("\n\n\n\n\n")

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Payment receipt for SunmiPrinterService. It uses the same frame as the entry ticket, but
     * shows exit time and the fee block (billed, prepaid, discount, then the bold payable amount)
     * instead of vehicle type and berth. Every amount is printed as sent.
     */
    private fun printParkingReceiptByShangmiV2(data: JSONObject) {
        CoreApplication.mSunmiService?.let { service ->
            service.printerInit(mSunmiCallback)
            service.setAlignment(1, mSunmiCallback)
            service.setFontSize(36f, mSunmiCallback)
            fontBold(service)
            service.printText(acontext.getString(R.string.parking_receipt_title), mSunmiCallback)

            applyBodyStyle(service)
            service.printText("------------------------------\n", mSunmiCallback)

            if (data.optBoolean("isRoad", false)) {
                displayLine(
                    service,
                    acontext.getString(R.string.parking_spot),
                    data.optString("roadName", "")
                )
            }

            displayLine(
                service,
                acontext.getString(R.string.license_plate),
                data.optString("carNo", "")
            )
            displayLine(
                service,
                acontext.getString(R.string.entry_time),
                data.optString("inTime", "")
            )
            displayLine(
                service,
                acontext.getString(R.string.exit_time),
                data.optString("outTime", "")
            )

            service.printText("------------------------------\n", mSunmiCallback)
            displayLine(
                service,
                acontext.getString(R.string.billing_amount),
                data.optString("totalFee", "")
            )
            displayLine(
                service,
                acontext.getString(R.string.prepaid_amount),
                data.optString("prepayBalance", "")
            )
            displayLine(
                service,
                acontext.getString(R.string.discount_amount),
                data.optString("freeMoney", "")
            )

            service.printText("------------------------------\n", mSunmiCallback)
            displayLine(
                service,
                acontext.getString(R.string.payable_amount),
                data.optString("needPay", ""),
                isAllBold = true
            )
            displayLine(
                service,
                acontext.getString(R.string.toll_collector),
                data.optString("tollmanId", "")
            )

            // Same arrears rule as the entry ticket: each flag adds its part, and an empty result
            // drops the line.
            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append(acontext.getString(R.string.count_unit))
                }
                if (isOweNum) {
                    append(acontext.getString(R.string.total_prefix))
                    append(data.optString("ownNum", ""))
                    append(acontext.getString(R.string.currency_unit))
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(
                    service,
                    acontext.getString(R.string.arrears_statistics),
                    owe,
                    isAllBold = true
                )
            }

            // A single feed comes before the optional QR block; unlike the entry ticket, no
            // divider is printed before it.
            service.lineWrap(1, mSunmiCallback)
            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                val qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(240, 240).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    service.setAlignment(1, mSunmiCallback)
                    service.printBitmap(qrImage, mSunmiCallback)

                    fontBold(service)
                    service.lineWrap(1, mSunmiCallback)
                    service.printText(acontext.getString(R.string.scan_qrcode_to_pay), mSunmiCallback)
                    fontBold(service, false)
                    service.printText("${data.optString("message", "")}\n", mSunmiCallback)
                    service.setAlignment(0, mSunmiCallback)
                    service.printText("------------------------------\n", mSunmiCallback)
                }
            }

            service.setAlignment(0, mSunmiCallback)
            fontBold(service)
            service.printText(acontext.getString(R.string.warm_tips), mSunmiCallback)
            fontBold(service, false)
            service.printText("${data.optString("warmTip", "")}\n", mSunmiCallback)

            service.lineWrap(1, mSunmiCallback)
            service.setAlignment(2, mSunmiCallback)
            fontBold(service)
            service.printText("${data.optString("parkName", "")}\n", mSunmiCallback)
            finishAndCut(service)

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Builds one separator as an empty gap, a dotted rule and another empty gap, with heights 8, 2
     * and 8 by default, so the rule sits in the middle of the gap.
     */
    private fun dividingLine(
        lineApi: LineApi,
        dotHeight: Int = 2,
        emptyHeight: Int = 8
    ) {
        lineApi.printDividingLine(DividingLine.EMPTY, emptyHeight)
        lineApi.printDividingLine(DividingLine.DOTTED, dotHeight)
        lineApi.printDividingLine(DividingLine.EMPTY, emptyHeight)
    }

    /**
     * 显示单行数据，isInitLine 为 true 时接在当前行后不重新初始化
     */
    private fun displayLine(
        lineApi: LineApi,
        title: String,
        value: String,
        isEnd: Boolean = true,
        isAllBold: Boolean = false,
        isInitLine: Boolean = false
    ) {
        // Without isInitLine, each field starts a new line with the default BaseStyle. With
        // isInitLine true, the field is appended to the line still open, which is meant to follow
        // a call made with isEnd = false. Title and value are both size 24; the title is always
        // bold, the value only with isAllBold.
        if (!isInitLine) {
            lineApi.initLine(BaseStyle.getStyle())
        }
        lineApi.addText("$title：", TextStyle.getStyle().setTextSize(24).enableBold(true))
        lineApi.addText(
            if (isEnd) value + "\n" else value,
            TextStyle.getStyle().setTextSize(24).enableBold(isAllBold)
        )
    }

    /**
     * Dispatch for the LineApi back end. parking_entry, parking_receipt and shift_report use the
     * nested data. Any other layout, general_fishing included, prints the combined parking ticket
     * below from top-level fields, which switches between receipt fields and entry fields on
     * isPayTicket.
     */
    private fun printByShangmiV2s(jsonObj: JSONObject) {
        Logcat.d("-----> printTicket 有商米V2s打印模块")
        val layout = jsonObj.optString("layout", "")
        val data = jsonObj.optJSONObject("data") ?: jsonObj
        if (layout == "parking_entry") {
            printParkingEntryByShangmiV2s(data)
            return
        }
        if (layout == "parking_receipt") {
            printParkingReceiptByShangmiV2s(data)
            return
        }
        if (layout == "shift_report") {
            printShiftReportByShangmiV2s(data)
            return
        }

        CoreApplication.selectPrinter?.lineApi()?.let { lineApi ->
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            lineApi.printText(
                acontext.getString(R.string.parking_receipt_title),
                TextStyle.getStyle().setTextSize(36).enableBold(true).setAlign(Align.CENTER)
            )

            dividingLine(lineApi)

            // hasQrImage records whether any QR was printed, so the URL fallback runs only when
            // the image was absent or failed, and the scan hint prints at most once.
            var hasQrImage = false
            if (jsonObj.optBoolean("isRoad", false)) {
                displayLine(
                    lineApi,
                    acontext.getString(R.string.parking_spot),
                    jsonObj.optString("roadName", "")
                )
            }

            displayLine(
                lineApi,
                acontext.getString(R.string.license_plate),
                jsonObj.optString("carNo", "")
            )
            displayLine(
                lineApi,
                acontext.getString(R.string.entry_time),
                jsonObj.optString("inTime", "")
            )

            val isParkCode = jsonObj.optBoolean("isParkCode", false)
            // With isPayTicket true, the ticket shows exit time and the fee block. Otherwise it
            // shows the vehicle type, with the berth number on the same line when isParkCode is
            // true. The collector line follows in both cases.
            if (jsonObj.optBoolean("isPayTicket", false)) {
                displayLine(
                    lineApi,
                    acontext.getString(R.string.exit_time),
                    jsonObj.optString("outTime", "")
                )
                displayLine(
                    lineApi,
                    acontext.getString(R.string.billing_amount),
                    jsonObj.optString("totalFee", "")
                )
                displayLine(
                    lineApi,
                    acontext.getString(R.string.prepaid_amount),
                    jsonObj.optString("prepayBalance", "")
                )
                displayLine(
                    lineApi,
                    acontext.getString(R.string.discount_amount),
                    jsonObj.optString("freeMoney", "")
                )
                displayLine(
                    lineApi,
                    acontext.getString(R.string.payable_amount),
                    jsonObj.optString("needPay", ""),
                    isAllBold = true
                )
            } else {
                displayLine(
                    lineApi,
                    acontext.getString(R.string.vehicle_type),
                    jsonObj.optString("carType", ""),
                    isEnd = !isParkCode
                )
                // isInitLine appends to the open vehicle-type line, and the leading space in the
                // berth label separates the two fields.
                if (isParkCode) {
                    displayLine(
                        lineApi,
                        " 泊位号",
                        jsonObj.optString("spaceCode", ""),
                        isInitLine = true
                    )
                }
            }

            displayLine(
                lineApi,
                "收费员",
                jsonObj.optString("tollmanId", "")
            )

            dividingLine(lineApi)

            // 1. 优先使用图片二维码
            val qrCodeBase64 = jsonObj.optString("qrCodeBase64", "")
            // QR priority: first a decodable image from qrCodeBase64, loaded at TICKET_QR_PX
            // square and printed dithered at the same size. Only if that yields nothing is
            // qrCodeLinkUrl printed as a QR code through printQrCode, with dot size 6 and error
            // level L.
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                val qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64)
                        .submit(TICKET_QR_PX, TICKET_QR_PX).get()
                } catch (e: Exception) {
                    null
                }

                if (qrImage != null) {
                    hasQrImage = true
                    lineApi.printBitmap(
                        qrImage,
                        BitmapStyle.getStyle()
                            .setAlign(Align.CENTER)
                            .setAlgorithm(ImageAlgorithm.DITHERING)
                            .setWidth(TICKET_QR_PX)
                            .setHeight(TICKET_QR_PX)
                    )
                }
            }

            // 2. 其次检查URL二维码
            val qrLinkUrl = jsonObj.optString("qrCodeLinkUrl", "")
            if (!hasQrImage && !TextUtils.isEmpty(qrLinkUrl)) {
                lineApi.printQrCode(
                    qrLinkUrl,
                    QrStyle.getStyle().setAlign(Align.CENTER).setDot(6).setErrorLevel(ErrorLevel.L)
                )
                hasQrImage = true
            }
            // 3. 有二维码时添加扫码提示
            if (hasQrImage) {
                // The scan hint and the page's message are printed centred only when some QR went
                // out, followed by another separator.
                lineApi.printDividingLine(DividingLine.EMPTY, 2)
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                lineApi.printText("请扫描上方二维码支付\n", TextStyle.getStyle().enableBold(true))
                lineApi.printText(
                    "${jsonObj.optString("message", "")}\n",
                    TextStyle.getStyle()
                )
                dividingLine(lineApi)
            }

            // 打印温馨提示
            lineApi.initLine(BaseStyle.getStyle())
            // Tips and the right-aligned park name close the ticket, with gaps of 12 around the
            // park name; autoOut then outputs the built lines and HideLoading follows.
            lineApi.printText("温馨提示\n", TextStyle.getStyle().enableBold(true).setAlign(Align.LEFT))
            lineApi.printText(
                "${jsonObj.optString("warmTip", "")}\n",
                TextStyle.getStyle().setAlign(Align.LEFT)
            )

            lineApi.printDividingLine(DividingLine.EMPTY, 12)
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
            lineApi.printText(
                "${jsonObj.optString("parkName", "")}\n",
                TextStyle.getStyle().enableBold(true).setAlign(Align.RIGHT)
            )
            lineApi.printDividingLine(DividingLine.EMPTY, 12)

            // 输出打印内容
            lineApi.autoOut()

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Entry ticket on the LineApi back end with the same fields as the SunmiPrinterService entry
     * layout. Its labels are written inline in Chinese instead of coming from string resources, so
     * they stay the same whatever locale the resources resolve to. QR priority and closing match
     * the default LineApi ticket.
     */
    private fun printParkingEntryByShangmiV2s(data: JSONObject) {
        CoreApplication.selectPrinter?.lineApi()?.let { lineApi ->
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            lineApi.printText(
                "停车凭证\n",
                TextStyle.getStyle().setTextSize(36).enableBold(true).setAlign(Align.CENTER)
            )
            dividingLine(lineApi)

            var hasQrImage = false
            if (data.optBoolean("isRoad", false)) {
                displayLine(
                    lineApi,
                    "停车点",
                    data.optString("roadName", "")
                )
            }
            displayLine(lineApi, "车牌号", data.optString("carNo", ""))
            displayLine(lineApi, "入场时间", data.optString("inTime", ""))

            val isParkCode = data.optBoolean("isParkCode", false)
            displayLine(
                lineApi,
                "车辆类型",
                data.optString("carType", ""),
                isEnd = !isParkCode
            )
            if (isParkCode) {
                displayLine(lineApi, " 泊位号", data.optString("spaceCode", ""), isInitLine = true)
            }
            displayLine(lineApi, "收费员", data.optString("tollmanId", ""))

            // Inline units here: with both flags true, ownTotal 3 and ownNum 45 give "3笔 共45元";
            // with only isOweNum set the result is "共45元"; with neither flag the line is skipped.
            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append("笔 ")
                }
                if (isOweNum) {
                    append("共")
                    append(data.optString("ownNum", ""))
                    append("元")
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(lineApi, "欠费统计", owe, isAllBold = true)
            }

            dividingLine(lineApi)

            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                val qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64)
                        .submit(TICKET_QR_PX, TICKET_QR_PX).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    hasQrImage = true
                    lineApi.printBitmap(
                        qrImage,
                        BitmapStyle.getStyle()
                            .setAlign(Align.CENTER)
                            .setAlgorithm(ImageAlgorithm.DITHERING)
                            .setWidth(TICKET_QR_PX)
                            .setHeight(TICKET_QR_PX)
                    )
                }
            }

            val qrLinkUrl = data.optString("qrCodeLinkUrl", "")
            if (!hasQrImage && !TextUtils.isEmpty(qrLinkUrl)) {
                lineApi.printQrCode(
                    qrLinkUrl,
                    QrStyle.getStyle().setAlign(Align.CENTER).setDot(6).setErrorLevel(ErrorLevel.L)
                )
                hasQrImage = true
            }

            if (hasQrImage) {
                lineApi.printDividingLine(DividingLine.EMPTY, 2)
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                lineApi.printText("请扫描上方二维码支付\n", TextStyle.getStyle().enableBold(true))
                lineApi.printText("${data.optString("message", "")}\n", TextStyle.getStyle())
                dividingLine(lineApi)
            }

            lineApi.initLine(BaseStyle.getStyle())
            lineApi.printText("温馨提示\n", TextStyle.getStyle().enableBold(true).setAlign(Align.LEFT))
            lineApi.printText(
                "${data.optString("warmTip", "")}\n",
                TextStyle.getStyle().setAlign(Align.LEFT)
            )

            lineApi.printDividingLine(DividingLine.EMPTY, 12)
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
            lineApi.printText(
                "${data.optString("parkName", "")}\n",
                TextStyle.getStyle().enableBold(true).setAlign(Align.RIGHT)
            )
            lineApi.printDividingLine(DividingLine.EMPTY, 12)
            lineApi.autoOut()

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * Payment receipt on the LineApi back end. All fee fields are always shown, with no
     * isPayTicket switch, followed by the arrears line when either flag is set; QR handling and
     * closing match the entry ticket.
     */
    private fun printParkingReceiptByShangmiV2s(data: JSONObject) {
        CoreApplication.selectPrinter?.lineApi()?.let { lineApi ->
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            lineApi.printText(
                "停车凭证\n",
                TextStyle.getStyle().setTextSize(36).enableBold(true).setAlign(Align.CENTER)
            )
            dividingLine(lineApi)

            var hasQrImage = false
            if (data.optBoolean("isRoad", false)) {
                displayLine(
                    lineApi,
                    "停车点",
                    data.optString("roadName", "")
                )
            }
            displayLine(lineApi, "车牌号", data.optString("carNo", ""))
            displayLine(lineApi, "入场时间", data.optString("inTime", ""))
            displayLine(lineApi, "出场时间", data.optString("outTime", ""))
            displayLine(lineApi, "计费金额", data.optString("totalFee", ""))
            displayLine(lineApi, "预支付金额", data.optString("prepayBalance", ""))
            displayLine(lineApi, "优惠金额", data.optString("freeMoney", ""))
            displayLine(lineApi, "应付金额", data.optString("needPay", ""), isAllBold = true)
            displayLine(lineApi, "收费员", data.optString("tollmanId", ""))

            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append("笔 ")
                }
                if (isOweNum) {
                    append("共")
                    append(data.optString("ownNum", ""))
                    append("元")
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(lineApi, "欠费统计", owe, isAllBold = true)
            }

            dividingLine(lineApi)

            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                val qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64)
                        .submit(TICKET_QR_PX, TICKET_QR_PX).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    hasQrImage = true
                    lineApi.printBitmap(
                        qrImage,
                        BitmapStyle.getStyle()
                            .setAlign(Align.CENTER)
                            .setAlgorithm(ImageAlgorithm.DITHERING)
                            .setWidth(TICKET_QR_PX)
                            .setHeight(TICKET_QR_PX)
                    )
                }
            }

            val qrLinkUrl = data.optString("qrCodeLinkUrl", "")
            if (!hasQrImage && !TextUtils.isEmpty(qrLinkUrl)) {
                lineApi.printQrCode(
                    qrLinkUrl,
                    QrStyle.getStyle().setAlign(Align.CENTER).setDot(6).setErrorLevel(ErrorLevel.L)
                )
                hasQrImage = true
            }

            if (hasQrImage) {
                lineApi.printDividingLine(DividingLine.EMPTY, 2)
                lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                lineApi.printText("请扫描上方二维码支付\n", TextStyle.getStyle().enableBold(true))
                lineApi.printText("${data.optString("message", "")}\n", TextStyle.getStyle())
                dividingLine(lineApi)
            }

            lineApi.initLine(BaseStyle.getStyle())
            lineApi.printText("温馨提示\n", TextStyle.getStyle().enableBold(true).setAlign(Align.LEFT))
            lineApi.printText(
                "${data.optString("warmTip", "")}\n",
                TextStyle.getStyle().setAlign(Align.LEFT)
            )

            lineApi.printDividingLine(DividingLine.EMPTY, 12)
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
            lineApi.printText(
                "${data.optString("parkName", "")}\n",
                TextStyle.getStyle().enableBold(true).setAlign(Align.RIGHT)
            )
            lineApi.printDividingLine(DividingLine.EMPTY, 12)
            lineApi.autoOut()

            callBack(WebType.HideLoading, "")
        }
    }

// 商米V2s打印机--end


    // 有佳博打印机- begin
    /**
     * 佳博正文字号
     */
    private val normalFontSize = 3
    /**
     * Dispatch for IZKCService. general_fishing, parking_entry and parking_receipt receive the
     * service and the nested data, and shift_report goes to printShiftReportByJiaBo. Any other
     * layout prints the default fishing ticket below from top-level fields, with inline Chinese
     * labels.
     */
    private fun printByJiaBo(jsonObj: JSONObject) {
        Logcat.d("-----> printTicket 有佳博打印模块")
        val layout = jsonObj.optString("layout", "")
        val data = jsonObj.optJSONObject("data") ?: jsonObj
        if (layout == "general_fishing") {
            CoreApplication.mIzkcService?.let {
                printGeneralFishingTicket(it, data)
            }
            return
        }
        if (layout == "parking_entry") {
            CoreApplication.mIzkcService?.let {
                printParkingEntryTicket(it, data)
            }
            return
        }
        if (layout == "parking_receipt") {
            CoreApplication.mIzkcService?.let {
                printParkingReceiptTicket(it, data)
            }
            return
        }
        if (layout == "shift_report") {
            printShiftReportByJiaBo(data)
            return
        }

        CoreApplication.mIzkcService?.apply {
            printGBKText("\n")

            // 居中加粗标题
            printTextAlgin("钓场小票", 1, 15, 1)

            // The body size is set once after the title, and the displayLine calls also pass
            // normalFontSize for every line.
            setFontSize(normalFontSize)

            // 分割线
            printGBKText("------------------------------\n")

            // This default ticket lists its amounts before the ticket type and spot, unlike the
            // SunmiPrinterService default receipt.
            displayLine(this, "钓点", jsonObj.optString("roadName", ""))
            displayLine(this, "手机号", jsonObj.optString("carNo", ""))
            displayLine(this, "开钓时间", jsonObj.optString("inTime", ""))
            displayLine(this, "收费金额", jsonObj.optString("totalFee", ""))
            displayLine(this, "优惠金额", jsonObj.optString("freeMoney", ""))
            displayLine(this, "应付金额", jsonObj.optString("needPay", ""), isAllBold = true)
            // The ticket type is left open with isEnd = false, and the spot number, with its
            // leading space, completes that line.
            displayLine(this, "钓票类别", jsonObj.optString("carType", ""), isEnd = false)
            displayLine(this, " 钓位号", jsonObj.optString("spaceCode", ""))
            displayLine(this, "收费员", jsonObj.optString("tollmanId", ""))

            printGBKText("------------------------------\n\n")


            // 打印二维码
            var qrImage: Bitmap? = null
            var hasQrImage = false
            // 1. 优先使用图片二维码
            val qrCodeBase64 = jsonObj.optString("qrCodeBase64", "")
            // The base64 image is decoded by Glide at 384 square and printed with printBitmapAlgin
            // at 400 by 400. Only when no image was printed does createQRCode build one from
            // qrCodeLinkUrl at 400 by 400. A null from createQRCode leaves hasQrImage false, so no
            // scan hint is printed.
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(
                        384,384).get()
                } catch (e: Exception) {
                    null
                }

                if (qrImage != null) {
                    printBitmapAlgin(qrImage, 400, 400, 1)
                    hasQrImage = true
                }
            }

            // 2. 其次检查URL二维码
            val qrLinkUrl = jsonObj.optString("qrCodeLinkUrl", "")
            if (!hasQrImage && !TextUtils.isEmpty(qrLinkUrl)) {
                qrImage = createQRCode(qrLinkUrl, 400, 400)
                if (qrImage != null) {
                    printBitmapAlgin(qrImage, 400, 400, 1)
                    hasQrImage = true
                }
            }

            // 3. 有二维码时添加扫码提示
            if (hasQrImage) {
                printGBKText("\n")
                printTextAlgin("请扫描上方二维码支付\n", 1, normalFontSize, 1)
                printTextAlgin("${jsonObj.optString("message", "")}\n", 0, normalFontSize, 1)
                printGBKText("------------------------------\n")
            }

            // 打印温馨提示
            printTextAlgin("温馨提示\n", 1, normalFontSize, 0)
            printGBKText("${jsonObj.optString("warmTip", "")}\n")

            printGBKText("\n")
            printTextAlgin("${jsonObj.optString("parkName", "")}\n", 1, normalFontSize, 2)

            // Trailing blank lines feed the ticket out; HideLoading follows inside the same apply
            // block.
            printGBKText("\n\n\n\n")

            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * 佳博：通用钓场垂钓票，整张小票以图片打印
     */
    private fun printGeneralFishingTicket(service: IZKCService, data: JSONObject) {
        // The bitmap is built before the try, so the fallback below reuses it instead of rendering
        // it again.
        val bmp = FishingTicketBitmapFactory.createHorizontalTicket(data)
        
        Logcat.d("AndroidInterface", "佳博打印通用钓场垂钓票，Bitmap尺寸: ${bmp.width}x${bmp.height}")
        
        // First attempt: reset, centre, then printBitmap at the bitmap's own size. If that throws,
        // the printer is reset again and printBitmapAlgin is tried with the bitmap's width and
        // height; a second failure is only logged. The finally block sends HideLoading whichever
        // way the try ends.
        try {
            service.printerInit()
            // 居中对齐，确保图片居中打印
            service.setAlignment(1)
            
            // 直接使用 printBitmap 方法打印，不进行缩放处理
            Logcat.d("AndroidInterface", "佳博使用 printBitmap 方法打印，尺寸: ${bmp.width}x${bmp.height}")
            service.printBitmap(bmp)
            
            service.printGBKText("\n\n\n")
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "佳博打印通用钓场垂钓票失败: ${e.message}")
            e.printStackTrace()
            
            // 备选方案：尝试使用 printBitmapAlgin 方法
            try {
                Logcat.d("AndroidInterface", "佳博尝试备选方案 printBitmapAlgin，尺寸: ${bmp.width}x${bmp.height}")
                service.printerInit()
                service.setAlignment(1)
                service.printBitmapAlgin(bmp, bmp.width, bmp.height, 1)
                service.printGBKText("\n\n\n")
            } catch (e2: Exception) {
                Logcat.e("AndroidInterface", "佳博打印备选方案也失败: ${e2.message}")
            }
        } finally {
            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * 佳博：停车入场小票 — 与 [printParkingEntryByShangmiV2] 字段一致，文本对齐（printTextAlgin）。
     */
    private fun printParkingEntryTicket(service: IZKCService, data: JSONObject) {
        // Entry ticket for IZKCService with the same fields and conditions as the
        // SunmiPrinterService entry layout. The body runs inside a try whose finally sends
        // HideLoading, so a printer exception is logged and the loading view is still cleared.
        try {
            service.printerInit()
            service.printGBKText("\n")
            val title = acontext.getString(R.string.parking_receipt_title)
            service.printTextAlgin(title.trim(), 1, 15, 1)
            service.setFontSize(normalFontSize)
            service.printGBKText("------------------------------\n")

            if (data.optBoolean("isRoad", false)) {
                displayLine(service, acontext.getString(R.string.parking_spot), data.optString("roadName", ""))
            }
            displayLine(service, acontext.getString(R.string.license_plate), data.optString("carNo", ""))
            displayLine(service, acontext.getString(R.string.entry_time), data.optString("inTime", ""))

            // With isParkCode true, the vehicle type stays open and the berth number completes its
            // line.
            val isParkCode = data.optBoolean("isParkCode", false)
            displayLine(
                service,
                acontext.getString(R.string.vehicle_type),
                data.optString("carType", ""),
                isEnd = !isParkCode
            )
            if (isParkCode) {
                displayLine(
                    service,
                    acontext.getString(R.string.parking_berth_number),
                    data.optString("spaceCode", "")
                )
            }
            displayLine(service, acontext.getString(R.string.toll_collector), data.optString("tollmanId", ""))

            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append(acontext.getString(R.string.count_unit))
                }
                if (isOweNum) {
                    append(acontext.getString(R.string.total_prefix))
                    append(data.optString("ownNum", ""))
                    append(acontext.getString(R.string.currency_unit))
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(service, acontext.getString(R.string.arrears_statistics), owe, isAllBold = true)
            }

            service.printGBKText("------------------------------\n\n")

            // qrImage holds whichever source produced a bitmap. The URL fallback is skipped once
            // an image was printed, and a null from createQRCode leaves hasQrImage false, so the
            // scan hint is omitted.
            var qrImage: Bitmap? = null
            var hasQrImage = false
            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(384, 384).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    service.printBitmapAlgin(qrImage, 400, 400, 1)
                    hasQrImage = true
                }
            }
            if (!hasQrImage) {
                val qrLinkUrl = data.optString("qrCodeLinkUrl", "")
                if (!TextUtils.isEmpty(qrLinkUrl)) {
                    qrImage = service.createQRCode(qrLinkUrl, 400, 400)
                    if (qrImage != null) {
                        service.printBitmapAlgin(qrImage, 400, 400, 1)
                        hasQrImage = true
                    }
                }
            }
            if (hasQrImage) {
                service.printGBKText("\n")
                service.printTextAlgin(acontext.getString(R.string.scan_qrcode_to_pay), 1, normalFontSize, 1)
                service.printTextAlgin("${data.optString("message", "")}\n", 0, normalFontSize, 1)
                service.printGBKText("------------------------------\n")
            }

            service.printTextAlgin(acontext.getString(R.string.warm_tips), 1, normalFontSize, 0)
            service.printGBKText("${data.optString("warmTip", "")}\n")
            service.printGBKText("\n")
            service.printTextAlgin(
                "${data.optString("parkName", "")}\n",
                1,
                normalFontSize,
                2
            )
            service.printGBKText("\n\n\n\n")
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "佳博打印停车入场小票失败: ${e.message}")
        } finally {
            callBack(WebType.HideLoading, "")
        }
    }

    /**
     * 佳博：停车收费凭据 — 与 [printParkingReceiptByShangmiV2] 字段一致，文本对齐（printTextAlgin）。
     */
    private fun printParkingReceiptTicket(service: IZKCService, data: JSONObject) {
        // Payment receipt for IZKCService, field for field the same as
        // printParkingReceiptByShangmiV2, with the same try and finally so HideLoading is sent
        // even after an exception. Its tips title is an inline Chinese label rather than a
        // resource.
        try {
            service.printerInit()
            service.printGBKText("\n")
            val title = acontext.getString(R.string.parking_receipt_title)
            service.printTextAlgin(title.trim(), 1, 15, 1)
            service.setFontSize(normalFontSize)
            service.printGBKText("------------------------------\n")

            if (data.optBoolean("isRoad", false)) {
                displayLine(service, acontext.getString(R.string.parking_spot), data.optString("roadName", ""))
            }
            displayLine(service, acontext.getString(R.string.license_plate), data.optString("carNo", ""))
            displayLine(service, acontext.getString(R.string.entry_time), data.optString("inTime", ""))
            displayLine(service, acontext.getString(R.string.exit_time), data.optString("outTime", ""))
            displayLine(service, acontext.getString(R.string.billing_amount), data.optString("totalFee", ""))
            displayLine(service, acontext.getString(R.string.prepaid_amount), data.optString("prepayBalance", ""))
            displayLine(service, acontext.getString(R.string.discount_amount), data.optString("freeMoney", ""))
            displayLine(service, acontext.getString(R.string.payable_amount), data.optString("needPay", ""), isAllBold = true)
            displayLine(service, acontext.getString(R.string.toll_collector), data.optString("tollmanId", ""))

            // Same arrears rule as the entry ticket: each flag adds its part, and an empty result
            // drops the line.
            val isOweTotal = data.optBoolean("isOweTotal", false)
            val isOweNum = data.optBoolean("isOweNum", false)
            val owe = buildString {
                if (isOweTotal) {
                    append(data.optString("ownTotal", ""))
                    append(acontext.getString(R.string.count_unit))
                }
                if (isOweNum) {
                    append(acontext.getString(R.string.total_prefix))
                    append(data.optString("ownNum", ""))
                    append(acontext.getString(R.string.currency_unit))
                }
            }
            if (owe.isNotEmpty()) {
                displayLine(service, acontext.getString(R.string.arrears_statistics), owe, isAllBold = true)
            }

            service.printGBKText("------------------------------\n\n")

            var qrImage: Bitmap? = null
            var hasQrImage = false
            val qrCodeBase64 = data.optString("qrCodeBase64", "")
            if (!TextUtils.isEmpty(qrCodeBase64)) {
                qrImage = try {
                    Glide.with(acontext).asBitmap().load(qrCodeBase64).submit(384, 384).get()
                } catch (e: Exception) {
                    null
                }
                if (qrImage != null) {
                    service.printBitmapAlgin(qrImage, 400, 400, 1)
                    hasQrImage = true
                }
            }
            if (!hasQrImage) {
                val qrLinkUrl = data.optString("qrCodeLinkUrl", "")
                if (!TextUtils.isEmpty(qrLinkUrl)) {
                    qrImage = service.createQRCode(qrLinkUrl, 400, 400)
                    if (qrImage != null) {
                        service.printBitmapAlgin(qrImage, 400, 400, 1)
                        hasQrImage = true
                    }
                }
            }
            if (hasQrImage) {
                service.printGBKText("\n")
                service.printTextAlgin(acontext.getString(R.string.scan_qrcode_to_pay), 1, normalFontSize, 1)
                service.printTextAlgin("${data.optString("message", "")}\n", 0, normalFontSize, 1)
                service.printGBKText("------------------------------\n")
            }

            service.printTextAlgin("温馨提示\n", 1, normalFontSize, 0)
            service.printGBKText("${data.optString("warmTip", "")}\n")
            service.printGBKText("\n")
            service.printTextAlgin(
                "${data.optString("parkName", "")}\n",
                1,
                normalFontSize,
                2
            )
            service.printGBKText("\n\n\n\n")
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "佳博打印停车收费凭据失败: ${e.message}")
        } finally {
            callBack(WebType.HideLoading, "")
        }
    }
    // 有佳博打印机- end


    /**
     * 小票打印
     */
    @JavascriptInterface
    fun printTicket(json: String) {
        // Empty or null input is rejected with a toast before the loading view is shown, so this
        // path needs no HideLoading.
        if (TextUtils.isEmpty(json)) {
            AppUtil.toastS("传过来的数据为空")
            return
        }

        // 展示加载框
        callBack(WebType.ShowLoading, "")

        // 冷却时间内只接受首次打印请求
        val jsonObj = JSONObject(json)
        // The JSON is parsed before this check, so a string that is not a JSON object throws
        // before lastPrintAt changes. With PRINT_COOLDOWN_MS at 1500: a print accepted at 10000 ms
        // sets lastPrintAt; a request at 11200 is 1200 ms later and is dropped; one at 11600 is
        // 1600 ms later and is accepted, moving lastPrintAt to 11600.
        val allowPrint = synchronized(printGate) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastPrintAt < PRINT_COOLDOWN_MS) {
                Logcat.w("AndroidInterface", "printTicket ignored, cooldown")
                false
            } else {
                lastPrintAt = now
                true
            }
        }
        // A dropped request hides the loading view shown above and returns without telling the
        // page why.
        if (!allowPrint) {
            callBack(WebType.HideLoading, "")
            return
        }

        // 不同打印机处理方式不一样
        when {
            // Back-end priority is the LineApi printer, then SunmiPrinterService, then
            // IZKCService; only one of them prints, even when several are set. Each layout routine
            // sends HideLoading itself.
            CoreApplication.selectPrinter != null -> {
                // 商米V2s打印机
                printByShangmiV2s(jsonObj)
            }

            CoreApplication.mSunmiService != null -> {
                // 商米V2打印机
                printByShangmiV2(jsonObj)
            }

            CoreApplication.mIzkcService != null -> {
                // 佳博打印机
                printByJiaBo(jsonObj)
            }

            else -> {
                // 其他 蓝牙打印
                Logcat.d("-----> printTicket 没有商米、佳博打印模块，尝试蓝牙打印")
                // The Bluetooth fallback passes the original JSON string, not the parsed object,
                // and sends no HideLoading here; that is left to the BluePrintText handler.
                callBack(WebType.BluePrintText, json)
            }
        }
    }


    /**
     * 保存文本内容到文件
     * 返回 JSON：{"success": true/false, "path": "完整路径", "dir": "目录路径", "fileName": "文件名", "message": "说明"}
     */
    @JavascriptInterface
    fun saveTextFile(content: String, fileName: String = ""): String {
        // Returns a JSON string in both outcomes: success true with path, dir and fileName, or
        // success false with a message.
        val root = JSONObject()
        return try {
            // Empty or null content is refused before any name or file work is done.
            if (TextUtils.isEmpty(content)) {
                root.put("success", false)
                root.put("message", "内容为空")
                return root.toString()
            }

            // Name rules: a name containing a dot is kept as is; a name without one gets .txt, so
            // report becomes report.txt; an empty name becomes shift-report_ plus the local time
            // as yyyyMMdd_HHmmss and .txt. Any dot counts, so a.b keeps its form and gets no .txt.
            val safeName = if (fileName.isNotEmpty()) {
                if (fileName.contains(".")) fileName else "$fileName.txt"
            } else {
                val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                "shift-report_${fmt.format(Date())}.txt"
            }

            // A missing helper is turned into an exception, so the catch below builds the failure
            // JSON from its message.
            val helper = getFileStorageHelper()
                ?: throw Exception("无法获取存储目录")
            val dir: File = helper.getBestStorageDirectory()
            // The result of mkdirs is not checked; if the directory still does not exist,
            // writeText throws and the catch reports the failure.
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // 仅取文件名部分，防止写出存储目录之外
            val file = File(dir, File(safeName).name)
            // An existing file with the same name is overwritten, so two exports under one
            // explicit name keep only the last content.
            file.writeText(content, Charsets.UTF_8)

            if (!file.exists()) {
                throw Exception("文件创建失败")
            }

            Logcat.i("AndroidInterface", "文本导出成功: ${file.absolutePath}")
            root.put("success", true)
            root.put("path", file.absolutePath)
            root.put("dir", dir.absolutePath)
            root.put("fileName", file.name)
            root.put("message", "导出成功")
            root.toString()
        } catch (e: Exception) {
            Logcat.e("AndroidInterface", "文本导出失败: ${e.message}")
            root.put("success", false)
            // e.message can be null, in which case a generic failure text is used instead.
            root.put("message", e.message ?: "导出失败")
            root.toString()
        }
    }

    /**
     * 下载图片并保存到本地
     * @param imageUrl 图片URL地址
     * @param fileName 保存的文件名，如果为空则自动生成
     */
    @JavascriptInterface
    fun downloadImage(imageUrl: String, fileName: String = "") {
        Logcat.i("AndroidInterface", "=== 开始图片下载流程 ===")
        Logcat.i("AndroidInterface", "输入参数 - imageUrl: $imageUrl, fileName: $fileName")
        AppLogger.download("AndroidInterface", "开始下载", "url=$imageUrl, fileName=$fileName")

        // An empty URL is recorded with AppLogger.downloadError and shown as a toast. This method
        // returns nothing to the page, on this path or any other.
        if (TextUtils.isEmpty(imageUrl)) {
            Logcat.e("AndroidInterface", "图片URL为空，下载终止")
            AppLogger.downloadError("AndroidInterface", imageUrl, fileName, IllegalArgumentException("empty imageUrl"))
            AppUtil.toastS("图片URL不能为空")
            return
        }

        Logcat.i("AndroidInterface", "参数验证通过，开始下载流程")
        Logcat.i("AndroidInterface", "当前设备Android版本: ${Build.VERSION.SDK_INT}")
        Logcat.i("AndroidInterface", "设备型号: ${Build.MODEL}")

        // 检查是否是base64格式的图片数据
        if (imageUrl.startsWith("data:image/")) {
            // A data:image/ prefix, with any image subtype, selects local base64 decoding;
            // everything else, other schemes included, goes to the network path. The prefix test
            // is case-sensitive.
            Logcat.i("AndroidInterface", "检测到data:image格式，使用base64解码方式")
            startBase64ImageDownload(imageUrl, fileName)
        } else {
            Logcat.i("AndroidInterface", "检测到普通URL格式，使用网络下载方式")
            startImageDownload(imageUrl, fileName)
        }
    }

    /**
     * 开始base64图片下载流程
     */
    private fun startBase64ImageDownload(base64Data: String, fileName: String) {
        Logcat.i("AndroidInterface", "=== 开始处理base64图片下载 ===")

        // The download launches on coroutineScope and this method returns at once, so the bridge
        // call finishes before any file is written. base64ImageDownload receives the file name
        // first, then the data, then this interface.
        coroutineScope.launch {
            base64ImageDownload(fileName, base64Data, this@AndroidInterface)
        }

        Logcat.i("AndroidInterface", "startBase64ImageDownload方法执行完成")
    }

    /**
     * 开始网络图片下载流程
     */
    private fun startImageDownload(imageUrl: String, fileName: String) {
        Logcat.i("AndroidInterface", "=== 开始执行图片下载 ===")

        // Same launch pattern as the base64 path, with the URL in place of the data.
        coroutineScope.launch {
            imageDownload(fileName, imageUrl, this@AndroidInterface)
        }

        Logcat.i("AndroidInterface", "startImageDownload方法执行完成")
    }

    /**
     * 获取已保存文件的路径
     */
    internal fun getSavedFilePath(fileName: String): String {
        Logcat.i("AndroidInterface", "=== 获取文件保存路径 ===")
        Logcat.i("AndroidInterface", "输入文件名: $fileName")

        // Only builds a path: the best storage directory joined with fileName. It neither creates
        // nor requires the file and only logs its existence and the directory's access rights. Any
        // failure, or no helper, returns the fixed text 未知路径 instead of a path, so callers should
        // not treat the result as a usable file.
        val fileStorageHelper = getFileStorageHelper()
        if (fileStorageHelper != null) {
            Logcat.i("AndroidInterface", "FileStorageHelper获取成功")
            return try {
                val targetDir = fileStorageHelper.getBestStorageDirectory()
                Logcat.i("AndroidInterface", "最佳存储目录: ${targetDir.absolutePath}")
                Logcat.i("AndroidInterface", "目录是否存在: ${targetDir.exists()}")
                Logcat.i("AndroidInterface", "目录是否可读: ${targetDir.canRead()}")
                Logcat.i("AndroidInterface", "目录是否可写: ${targetDir.canWrite()}")

                val file = File(targetDir, fileName)
                val filePath = file.absolutePath

                Logcat.i("AndroidInterface", "完整文件路径: $filePath")
                Logcat.i("AndroidInterface", "文件是否存在: ${file.exists()}")

                filePath
            } catch (e: Exception) {
                Logcat.e("AndroidInterface", "获取保存路径时发生异常")
                Logcat.e("AndroidInterface", "异常类型: ${e.javaClass.simpleName}")
                Logcat.e("AndroidInterface", "异常消息: ${e.message}")
                Logcat.e("AndroidInterface", "异常堆栈: ${Log.getStackTraceString(e)}")
                "未知路径"
            }
        } else {
            Logcat.e("AndroidInterface", "FileStorageHelper获取失败")
            return "未知路径"
        }
    }

    /**
     * 显示下载成功对话框
     */
    internal fun showDownloadSuccessDialog(fileName: String, filePath: String) {
        Logcat.i("AndroidInterface", "=== 显示下载成功对话框 ===")
        Logcat.i("AndroidInterface", "文件名: $fileName")
        Logcat.i("AndroidInterface", "文件路径: $filePath")

        // The success notice falls back to a toast with the file name in three cases: no current
        // activity, an activity already finishing or destroyed when the UI task runs, and any
        // exception while posting or showing the dialog.
        val activity = getCurrentActivity()
        if (activity != null) {
            Logcat.i("AndroidInterface", "当前Activity获取成功")
            Logcat.i("AndroidInterface", "Activity类名: ${activity.javaClass.simpleName}")
            Logcat.i("AndroidInterface", "Activity是否结束: ${activity.isFinishing}")
            Logcat.i("AndroidInterface", "Activity是否销毁: ${activity.isDestroyed}")

            try {
                Logcat.i("AndroidInterface", "准备在UI线程中显示对话框")
                // The dialog is built and shown on the UI thread, and the activity state is
                // checked again there because the activity can finish between posting and running.
                activity.runOnUiThread {
                    try {
                        Logcat.i("AndroidInterface", "UI线程执行开始")
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("下载完成")
                            .setMessage("图片下载成功！\n\n文件名: $fileName\n保存路径: $filePath")
                            .setPositiveButton("确定") { _, _ ->
                                Logcat.i("AndroidInterface", "用户点击了确定按钮")
                            }
                            .setNegativeButton("查看文件") { _, _ ->
                                Logcat.i("AndroidInterface", "用户点击了查看文件按钮")
                                // View file hands the path to openFileInFileManager, which only
                                // opens it if the file still exists at that moment.
                                openFileInFileManager(filePath)
                            }

                        val dialog = builder.create()
                        Logcat.i("AndroidInterface", "对话框创建成功")

                        // 检查Activity状态是否允许显示对话框
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            Logcat.i("AndroidInterface", "Activity状态正常，显示对话框")
                            dialog.show()
                            Logcat.i("AndroidInterface", "下载成功对话框已显示")
                        } else {
                            Logcat.w("AndroidInterface", "Activity已销毁，无法显示对话框")
                            // 使用Toast作为备选方案
                            AppUtil.toastS("图片下载完成！文件名: $fileName")
                        }
                    } catch (e: Exception) {
                        Logcat.e("AndroidInterface", "UI线程中显示对话框时发生异常")
                        Logcat.e("AndroidInterface", "异常类型: ${e.javaClass.simpleName}")
                        Logcat.e("AndroidInterface", "异常消息: ${e.message}")
                        Logcat.e("AndroidInterface", "异常堆栈: ${Log.getStackTraceString(e)}")
                        // 使用Toast作为备选方案
                        AppUtil.toastS("图片下载完成！文件名: $fileName")
                    }
                }
                Logcat.i("AndroidInterface", "runOnUiThread调用完成")
            } catch (e: Exception) {
                Logcat.e("AndroidInterface", "显示下载成功对话框失败")
                Logcat.e("AndroidInterface", "异常类型: ${e.javaClass.simpleName}")
                Logcat.e("AndroidInterface", "异常消息: ${e.message}")
                Logcat.e("AndroidInterface", "异常堆栈: ${Log.getStackTraceString(e)}")
                // 使用Toast作为备选方案
                AppUtil.toastS("图片下载完成！文件名: $fileName")
            }
        } else {
            Logcat.w("AndroidInterface", "无法获取当前Activity，无法显示下载成功对话框")
            // 使用Toast作为备选方案
            AppUtil.toastS("图片下载完成！文件名: $fileName")
        }
    }

    /**
     * 在文件管理器中打开文件
     */
    private fun openFileInFileManager(filePath: String) {
        Logcat.i("AndroidInterface", "=== 打开文件管理器 ===")
        Logcat.i("AndroidInterface", "文件路径: $filePath")

        // The current activity serves only as a presence check; the viewer is started from
        // acontext, and FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not
        // an Activity.
        val activity = getCurrentActivity()
        if (activity != null) {
            Logcat.i("AndroidInterface", "当前Activity获取成功，准备打开文件")
            try {
                val file = File(filePath)
                Logcat.i("AndroidInterface", "文件对象创建成功")
                Logcat.i("AndroidInterface", "文件是否存在: ${file.exists()}")
                Logcat.i("AndroidInterface", "文件大小: ${file.length()} bytes")
                Logcat.i("AndroidInterface", "文件是否可读: ${file.canRead()}")

                // A missing file is reported in a toast with its path, and no viewer is started.
                if (file.exists()) {
                    Logcat.i("AndroidInterface", "文件存在，准备创建Intent")
                    val intent = Intent(Intent.ACTION_VIEW)
                    // A file:// uri may not leave the app since Android 7; the viewer gets a
                    // content uri from the app's FileProvider with read access to it.
                    val uri = FileProvider.getUriForFile(acontext, "${acontext.packageName}.fileprovider", file)
                    intent.setDataAndType(uri, "image/*")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    Logcat.i("AndroidInterface", "Intent创建成功，准备启动Activity")
                    Logcat.i("AndroidInterface", "Intent Action: ${intent.action}")
                    Logcat.i("AndroidInterface", "Intent Data: ${intent.data}")
                    Logcat.i("AndroidInterface", "Intent Type: ${intent.type}")

                    acontext.startActivity(intent)
                    Logcat.i("AndroidInterface", "文件查看Activity启动成功")
                } else {
                    Logcat.w("AndroidInterface", "文件不存在: $filePath")
                    AppUtil.toastS("文件不存在: $filePath")
                }
            } catch (e: Exception) {
                Logcat.e("AndroidInterface", "打开文件失败")
                Logcat.e("AndroidInterface", "异常类型: ${e.javaClass.simpleName}")
                Logcat.e("AndroidInterface", "异常消息: ${e.message}")
                Logcat.e("AndroidInterface", "异常堆栈: ${Log.getStackTraceString(e)}")
                AppUtil.toastS("无法打开文件: ${e.message}")
            }
        } else {
            Logcat.w("AndroidInterface", "无法获取当前Activity，无法打开文件管理器")
            AppUtil.toastS("无法打开文件: $filePath")
        }
    }

}
