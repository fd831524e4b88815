/*
 * Inflates activity_blue_tooth with no parent and keeps its root LinearLayout and three child
 * views, found by id. The constructor is private, so inflate is the only way to get an instance.
 */
package cn.evmeza.logpark.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import cn.evmeza.logpark.R

/** View binding of layout activity_blue_tooth (hand-written): the root and the views the code uses. */
class ActivityBlueToothBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val SelectMac: TextView,
    val frContainer: FrameLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityBlueToothBinding {
            // The cast throws if the layout's root is not a LinearLayout; with no parent, the
            // root's layout params are not applied at this point.
            val root = inflater.inflate(R.layout.activity_blue_tooth, null, false) as LinearLayout
            return ActivityBlueToothBinding(
                root,
                ViewCompat.requireViewById(root, R.id.toolbar),
                ViewCompat.requireViewById(root, R.id.SelectMac),
                ViewCompat.requireViewById(root, R.id.fr_container)
            )
        }
    }
}
