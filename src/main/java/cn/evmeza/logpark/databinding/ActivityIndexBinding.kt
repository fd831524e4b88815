/*
 * Inflates activity_index with no parent and keeps its root FrameLayout and three children found
 * by id. Because the constructor is private, inflate is the only way to get an instance.
 */
package cn.evmeza.logpark.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import cn.evmeza.logpark.R

/** View binding of layout activity_index (hand-written): the root and the views the code uses. */
class ActivityIndexBinding private constructor(
    val root: FrameLayout,
    val frameRoot: FrameLayout,
    val liTip: LinearLayout,
    val printLoading: LinearLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityIndexBinding {
            // The cast fails if the layout's root element changes type.
            val root = inflater.inflate(R.layout.activity_index, null, false) as FrameLayout
            return ActivityIndexBinding(
                root,
                ViewCompat.requireViewById(root, R.id.frame_root),
                ViewCompat.requireViewById(root, R.id.li_tip),
                ViewCompat.requireViewById(root, R.id.printLoading)
            )
        }
    }
}
