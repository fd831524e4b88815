package com.android.common.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.android.common.R

/** View binding of layout dialog_update_progress (hand-written): the root and the views the code uses. */
class DialogUpdateProgressBinding private constructor(
    val root: LinearLayout,
    val textUpdateTitle: TextView,
    val textUpdateInfo: TextView,
    val textUpdateProgress: TextView,
    val textCancel: TextView,
    val textInstall: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogUpdateProgressBinding {
            val root = inflater.inflate(R.layout.dialog_update_progress, null, false) as LinearLayout
            return DialogUpdateProgressBinding(
                root,
                ViewCompat.requireViewById(root, R.id.text_update_title),
                ViewCompat.requireViewById(root, R.id.text_update_info),
                ViewCompat.requireViewById(root, R.id.text_update_progress),
                ViewCompat.requireViewById(root, R.id.text_cancel),
                ViewCompat.requireViewById(root, R.id.text_install)
            )
        }
    }
}
