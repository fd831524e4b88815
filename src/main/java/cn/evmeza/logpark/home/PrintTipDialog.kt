/*
 * A confirmation dialog where the affirm button closes it and then runs the callback, and cancel
 * only closes it. Touches outside do not dismiss it.
 */
package cn.evmeza.logpark.home

import android.content.Context
import com.android.common.databinding.DialogPrintTipBinding
import com.android.common.dialog.BaseDialog

class PrintTipDialog(mContext: Context, private val callBack: () -> Unit) : BaseDialog(mContext) {
    private val printTipView by lazy {
        DialogPrintTipBinding.inflate(layoutInflater).apply {
            setViewOutlineProvider(root)
            // The dialog is cancelled before the callback runs, so the callback sees it already
            // closed.
            textAffirm.setOnClickListener {
                cancel()
                callBack()
            }
            textCancel.setOnClickListener {
                cancel()
            }
        }
    }

    init {
        setContentView(printTipView.root)
        setCanceledOnTouchOutside(false)
    }
}
