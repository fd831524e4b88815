package com.android.common.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.android.common.R

/** View binding of layout dialog_print_tip (hand-written): the root and the views the code uses. */
class DialogPrintTipBinding private constructor(
    val root: LinearLayout,
    val textCancel: TextView,
    val textAffirm: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogPrintTipBinding {
            val root = inflater.inflate(R.layout.dialog_print_tip, null, false) as LinearLayout
            return DialogPrintTipBinding(
                root,
                ViewCompat.requireViewById(root, R.id.text_cancel),
                ViewCompat.requireViewById(root, R.id.text_affirm)
            )
        }
    }
}
