/*
 * A consent dialog that shows an HTML licence from a raw resource in a web view. Agreeing works
 * only with the checkbox ticked; it stores a persisted flag and calls the agree callback.
 * Declining dismisses the dialog and calls the exit callback.
 */
package cn.evmeza.logpark.home

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import cn.evmeza.logpark.R
import cn.evmeza.logpark.databinding.LayoutPrivacyBinding
import com.android.common.utils.AppUtil
import com.android.common.utils.putMMBoolean
import java.io.BufferedReader
import kotlin.io.readText
import kotlin.io.use

class PrivacyDialog(
    ctx: Context,
    val exitCallBack: () -> Unit,
    val agreeCallBack: () -> Unit
) :
    AlertDialog(ctx) {
    private val view: LayoutPrivacyBinding by lazy {
        LayoutPrivacyBinding.inflate(layoutInflater)
            .apply {
                privacyWebview.apply {
                    // The web view is half the screen height, so a 1920 px tall screen gives 960
                    // px.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (ctx.applicationContext.resources.displayMetrics.heightPixels / 2.0).toInt()
                    )
                    // The whole raw file is read as one string, and use closes the reader even
                    // when reading throws.
                    val privacyStr =
                        ctx.resources.openRawResource(R.raw.open_user_license).bufferedReader()
                            .use(BufferedReader::readText)
                    loadDataWithBaseURL(null, privacyStr, "text/html", "UTF-8", null)
                }

                btnNotAgree.setOnClickListener {
                    dismiss()
                    exitCallBack()
                }

                btnAgree.setOnClickListener {
                    if (cbCheckbox.isChecked) {
                        // Agreement is saved under this key before the dialog closes and the
                        // callback runs.
                        putMMBoolean("isShowPrivacyDialogAgree", true)
                        dismiss()
                        agreeCallBack()
                    } else {
                        AppUtil.toastS(context.getString(R.string.check_privacy_agreement))
                    }
                }

            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawableResource(R.color.transparent)
        setCancelable(true)
        setContentView(view.root)
        setCanceledOnTouchOutside(false)
        // This last call overrides the earlier setCancelable(true), so the back key cannot close
        // the dialog.
        setCancelable(false);
    }
}
