/*
 * Inflates activity_ipinput with no parent and keeps its root LinearLayout, the address field and
 * the confirm button. inflate is the only way to get an instance.
 */
package cn.evmeza.logpark.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import cn.evmeza.logpark.R

/** View binding of layout activity_ipinput (hand-written): the root and the views the code uses. */
class ActivityIpinputBinding private constructor(
    val root: LinearLayout,
    val editIp: EditText,
    val btnIpOk: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityIpinputBinding {
            // The cast throws if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_ipinput, null, false) as LinearLayout
            return ActivityIpinputBinding(
                root,
                ViewCompat.requireViewById(root, R.id.edit_ip),
                ViewCompat.requireViewById(root, R.id.btn_ip_ok)
            )
        }
    }
}
