package com.android.common.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.android.common.R

/** View binding of layout dialog_update_fail (hand-written): the root and the views the code uses. */
class DialogUpdateFailBinding private constructor(
    val root: LinearLayout,
    val textCancel: TextView,
    val textRetry: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogUpdateFailBinding {
            val root = inflater.inflate(R.layout.dialog_update_fail, null, false) as LinearLayout
            return DialogUpdateFailBinding(
                root,
                ViewCompat.requireViewById(root, R.id.text_cancel),
                ViewCompat.requireViewById(root, R.id.text_retry)
            )
        }
    }
}
