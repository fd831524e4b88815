package com.android.common.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.android.common.R

/** View binding of layout dialog_update (hand-written): the root and the views the code uses. */
class DialogUpdateBinding private constructor(
    val root: LinearLayout,
    val textUpdateInfo: TextView,
    val textCancel: TextView,
    val textUpdate: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogUpdateBinding {
            val root = inflater.inflate(R.layout.dialog_update, null, false) as LinearLayout
            return DialogUpdateBinding(
                root,
                ViewCompat.requireViewById(root, R.id.text_update_info),
                ViewCompat.requireViewById(root, R.id.text_cancel),
                ViewCompat.requireViewById(root, R.id.text_update)
            )
        }
    }
}
