package com.android.common.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.common.app.BaseApplication
import com.gprinter.io.PortManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

/** The application context. */
val acontext: Context
    get() = BaseApplication.mContext

/** The same as [acontext], for the callers that use the function form. */
@JvmName("appContext")
fun getAcontext(): Context = acontext

fun getAString(id: Int): String = acontext.getString(id)

fun getMMBoolean(key: String, default: Boolean = false): Boolean =
    MMKV.defaultMMKV().decodeBool(key, default)

fun putMMBoolean(key: String, value: Boolean) {
    MMKV.defaultMMKV().encode(key, value)
}

fun getMMString(key: String, default: String = ""): String =
    MMKV.defaultMMKV().decodeString(key, default) ?: default

fun putMMString(key: String, value: String) {
    MMKV.defaultMMKV().encode(key, value)
}

/** The connected Bluetooth printer's port that ticket printing writes to. */
var portManager: PortManager? = null

/** Keys of the result callbacks registered on an activity's registry after onCreate. */
private val resultKeys = AtomicInteger()

/**
 * type 0: the system camera takes a photo into a file under the app's external files dir; the
 * callback gets its content uri. Nothing happens without a current activity or when cancelled.
 */
fun doPhoto(type: Int, callback: (Uri) -> Unit) {
    if (type != 0) return
    val activity = BaseApplication.getCurrentActivity() ?: return
    val dir = activity.getExternalFilesDir("") ?: activity.cacheDir
    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    // registerForActivityResult only works before STARTED; the registry itself takes a callback
    // at any time and is unregistered once the result came.
    lateinit var launcher: ActivityResultLauncher<Uri>
    launcher = activity.activityResultRegistry.register(
        "doPhoto#${resultKeys.incrementAndGet()}",
        ActivityResultContracts.TakePicture()
    ) { success ->
        launcher.unregister()
        if (success) callback(uri)
    }
    launcher.launch(uri)
}

/**
 * Asks the current activity for the permissions not granted yet and returns those still denied.
 */
suspend fun requstPermissions(permissions: Array<String>): List<String> = withContext(Dispatchers.Main.immediate) {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(acontext, it) != PackageManager.PERMISSION_GRANTED
    }
    val activity = BaseApplication.getCurrentActivity()
    if (missing.isEmpty() || activity == null) return@withContext missing
    suspendCancellableCoroutine { cont ->
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "requstPermissions#${resultKeys.incrementAndGet()}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            cont.resume(missing.filter { result[it] != true })
        }
        cont.invokeOnCancellation { launcher.unregister() }
        launcher.launch(missing.toTypedArray())
    }
}
