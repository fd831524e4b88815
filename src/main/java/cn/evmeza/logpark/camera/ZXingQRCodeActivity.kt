/*
 * Launches ZXing's scanner from onCreate for QR, Data Matrix and Code 128 codes. onActivityResult
 * turns the scanner's reply into this activity's own result and then finishes. On RESULT_OK,
 * callers read the decoded text from the SCAN_RESULT extra. A cancelled scan, a failed start or an
 * unrelated result all give RESULT_CANCELED.
 */
package cn.evmeza.logpark.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import cn.evmeza.logpark.R
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

class ZXingQRCodeActivity : Activity() {

    companion object {
        private const val TAG = "ZXingQRCodeActivity"
        /**
         * Extra key for the decoded text in the returned Intent.
         */
        const val SCAN_RESULT = "scan_result"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用ZXing的标准扫描Activity
        try {
            val integrator = IntentIntegrator(this)

            // 配置扫描选项
            integrator.setDesiredBarcodeFormats(
                "QR_CODE",
                "DATA_MATRIX",
                "CODE_128"
            )
            integrator.setPrompt(getString(R.string.scan_prompt))
            integrator.setCameraId(0) // 后置摄像头
            integrator.setBeepEnabled(true)
            // Asks the scanner to include the barcode image in its result.
            integrator.setBarcodeImageEnabled(true)

            // 启动扫描
            integrator.initiateScan()
        } catch (e: Exception) {
            // If the integrator throws, the activity ends cancelled at once, so the caller never
            // waits on a scanner that did not open.
            Log.e(TAG, "无法启动ZXing扫描器: ${e.message}")
            Toast.makeText(this, getString(R.string.scanner_start_failed), Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not the integrator's, and the
        // else branch handles that case.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result != null) {
            // Null contents means the scan ended without a code, for example when the user backed
            // out.
            if (result.contents == null) {
                Log.d(TAG, "用户取消扫描")
                setResult(RESULT_CANCELED)
            } else {
                Log.d(TAG, "扫描结果: ${result.contents}")

                // 返回扫描结果
                val returnIntent = Intent()
                returnIntent.putExtra(SCAN_RESULT, result.contents)
                setResult(RESULT_OK, returnIntent)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            setResult(RESULT_CANCELED)
        }

        // Every branch finishes, so this activity shows no UI of its own and exists only to hand
        // back a result.
        finish()
    }
}
