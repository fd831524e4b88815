/*
 * Inflates activity_camera with no parent and keeps its root FrameLayout, the container and the
 * four buttons, each looked up by id. The private constructor means inflate is the only way to get
 * an instance, and any lookup failure aborts it.
 */
package cn.evmeza.logpark.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import cn.evmeza.logpark.R

/** View binding of layout activity_camera (hand-written): the root and the views the code uses. */
class ActivityCameraBinding private constructor(
    val root: FrameLayout,
    val frContainer: FrameLayout,
    val btnFlash: ImageView,
    val btnReturn: Button,
    val btnNoCarCard: Button,
    val btnManually: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityCameraBinding {
            // The cast throws if the layout's root is not a FrameLayout.
            val root = inflater.inflate(R.layout.activity_camera, null, false) as FrameLayout
            return ActivityCameraBinding(
                root,
                ViewCompat.requireViewById(root, R.id.fr_container),
                ViewCompat.requireViewById(root, R.id.btn_flash),
                ViewCompat.requireViewById(root, R.id.btn_return),
                ViewCompat.requireViewById(root, R.id.btn_no_car_card),
                ViewCompat.requireViewById(root, R.id.btn_manually)
            )
        }
    }
}
