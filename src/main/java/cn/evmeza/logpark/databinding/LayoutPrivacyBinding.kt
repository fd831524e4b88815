/*
 * Inflates layout_privacy with no parent and keeps its root LinearLayout, the WebView, the
 * checkbox and the two buttons. Inflate is the only way to get an instance, and any missing view
 * aborts it.
 */
package cn.evmeza.logpark.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import cn.evmeza.logpark.R

/** View binding of layout layout_privacy (hand-written): the root and the views the code uses. */
class LayoutPrivacyBinding private constructor(
    val root: LinearLayout,
    val privacyWebview: WebView,
    val cbCheckbox: CheckBox,
    val btnAgree: Button,
    val btnNotAgree: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutPrivacyBinding {
            // The cast throws if the root of layout_privacy is not a LinearLayout.
            val root = inflater.inflate(R.layout.layout_privacy, null, false) as LinearLayout
            return LayoutPrivacyBinding(
                root,
                ViewCompat.requireViewById(root, R.id.privacyWebview),
                ViewCompat.requireViewById(root, R.id.cb_checkbox),
                ViewCompat.requireViewById(root, R.id.btnAgree),
                ViewCompat.requireViewById(root, R.id.btnNotAgree)
            )
        }
    }
}
