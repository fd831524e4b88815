/*
 * A full-screen camera screen that either reads a licence plate or takes a photo, then hands the
 * result back to its caller through setResult and closes without animation. Each onResume checks
 * the camera permission. When it is missing, the ViewModel is asked to request it, and cameraData
 * later delivers the still-missing permissions, which either show a dialog or open the camera. In
 * QUERY mode a recognized plate is returned at once as text. In other modes the screen waits up to
 * FINISH_FALLBACK_MS for a cropped frame. The finishedByPlate flag lets only the first of these
 * paths set the result. onPause drops the preview, and the next onResume builds a new one.
 */
package cn.evmeza.logpark.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cn.evmeza.logpark.databinding.ActivityCameraBinding
import com.android.common.activity.FullScreenActivity
import com.android.common.dialog.PermissionDialog
import kotlinx.coroutines.launch

class CameraScanActivity : FullScreenActivity() {
    /**
     * The first access inflates the layout and sets it as the content view, which is why vb is
     * touched before super.initData.
     */
    private val vb: ActivityCameraBinding by lazy {
        ActivityCameraBinding.inflate(layoutInflater).also { setContentView(it.root) }
    }

    internal val vm: CameraVM by viewModels()
    var cameraPreview: CameraPreviews? = null
    private var type: String = ""
    internal var permissionDialog: PermissionDialog? = null
    /** 识别到结果后尽快只返回字符串，不等待裁剪图 */
    private var finishedByPlate = false

    /** 进场等：先缓存车牌，再给短延时等裁剪图；无裁剪图则到点返回纯文本 */
    private var pendingPlateNumber: String = ""

    override fun initData(savedInstanceState: Bundle?) {
        // 先加载布局并设置内容视图
        vb
        super.initData(savedInstanceState)
        // If the extra is absent, the nullable toString yields the text "null", which is not
        // QUERY, so the manual button is shown.
        type = (intent.getStringExtra(TYPE) as String?).toString()
        vb.btnNoCarCard.setOnClickListener {
            // The captured bitmap comes back through takePictureData, which is collected below.
            vm.takePicture(cameraPreview?.camera)
        }
        if (type != QUERY) {
            vb.btnManually.visibility = View.VISIBLE
            // The "goManually" marker in data tells the caller to switch to manual entry instead
            // of using a scanned plate.
            vb.btnManually.setOnClickListener {
                val intent = Intent().apply {
                    putExtra("data", "goManually")
                }
                setResult(Activity.RESULT_OK, intent)
                finishWithoutAnim()
            }
        } else {
            vb.btnManually.visibility = View.GONE
        }
        vb.btnReturn.setOnClickListener {
            finishWithoutAnim()
        }
        vb.btnFlash.setOnClickListener {
            cameraPreview?.toggleFlash()
        }

        lifecycleScope.launch {
            // Both collectors run only while the screen is at least STARTED; they are cancelled
            // when it stops and restarted when it starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    vm.cameraData.collect { missingPermissions ->
                        if (missingPermissions.isNotEmpty()) {
                            permissionDialog = PermissionDialog(this@CameraScanActivity, missingPermissions)
                            permissionDialog?.show()
                        } else {
                            openCamera()
                        }
                    }
                }
                launch {
                    vm.takePictureData.collect { bitmap ->
                        val resultIntent = Intent().apply {
                            // The TAKE_PICTURE type and the empty data string let the caller tell
                            // a photo apart from a plate result; the bitmap travels as a binder
                            // under "img".
                            putExtra(TYPE, TAKE_PICTURE)
                            putExtra("data", "")
                        }
                        resultIntent.putExtras(Bundle().apply {
                            putBinder("img", BitmapDataBinder(bitmap))
                        })
                        setResult(Activity.RESULT_OK, resultIntent)
                        finishWithoutAnim()
                    }
                }
            }
        }
    }

    /** 打开相机（已打开则忽略） */
    fun openCamera() {
        // onResume and the permission collector can both call this method, so a second call must
        // not add another preview.
        if (cameraPreview != null) return
        cameraPreview = CameraPreviews(this)
        cameraPreview?.setNumberCallBack(object : CameraPreviews.NumberCallBack {

            override fun onPlateRecognized(number: String) {
                // The plate is cached so that the delayed fallback and onPlateFrame return the
                // latest number.
                pendingPlateNumber = number
                if (type == QUERY) {
                    // 快速路径：只返回字符串，不等裁剪图
                    if (!finishedByPlate && !isFinishing) {
                        finishedByPlate = true
                        PlateScanBus.consumePendingPlate()
                        PlateScanBus.disableFrameDelivery()
                        val intent = Intent().apply {
                            putExtra("data", number)
                            putExtra(TYPE, this@CameraScanActivity.type)
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finishWithoutAnim()
                    }
                } else {
                    // 进场：短延时等裁剪图；无图则返回纯文本
                    vb.root.postDelayed({
                        if (finishedByPlate || isFinishing) return@postDelayed
                        finishedByPlate = true
                        val intent = Intent().apply {
                            putExtra("data", pendingPlateNumber)
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finishWithoutAnim()
                    }, FINISH_FALLBACK_MS)
                }
            }

            override fun onPlateFrame(img: ByteArray, imgWidth: Int, imgHeight: Int) {
                // In QUERY mode the result was already sent as text, so frames are ignored.
                if (type == QUERY) return
                if (finishedByPlate || isFinishing) return
                finishedByPlate = true
                val intent = Intent().apply {
                    putExtra("data", pendingPlateNumber)
                }
                val bundle = Bundle().apply {
                    putBinder("img", BitmapByteBinder(img, imgWidth, imgHeight))
                }
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finishWithoutAnim()
            }
        })
        vb.frContainer.addView(cameraPreview)
    }

    internal fun finishWithoutAnim() {
        finish()
        // Zero for both animations suppresses the closing transition.
        overridePendingTransition(0, 0)
    }

    /** 权限检查：已授权直接开相机，否则申请（由 ViewModel 处理） */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Skipping the request while the dialog is showing keeps each resume from asking
            // again.
            if (permissionDialog?.isShowing != true) {
                vm.requestCameraPermission()
            }
        } else {
            openCamera()
        }
    }

    /** 移除并释放相机预览 */
    override fun onPause() {
        super.onPause()
        permissionDialog?.cancel()
        cameraPreview?.let { vb.frContainer.removeView(it) }
        // Clearing the reference lets openCamera's null check build a fresh preview on the next
        // resume.
        cameraPreview = null
    }

    override fun getToolbarMenu() = -1

    companion object {
        const val TYPE = "type"
        const val QUERY = "query"
        const val TAKE_PICTURE = "take_picture"
        /** 识别成功后等待裁剪图最长时间（ms），超时仍返回纯车牌 */
        private const val FINISH_FALLBACK_MS = 500L
    }
}
