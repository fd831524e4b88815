/*
 * Checks that PrintTipDialog runs its callback only from the affirm button, and that both buttons
 * dismiss it.
 */
package cn.evmeza.logpark.home

import android.app.Activity
import com.android.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintTipDialogTest {
    @Test
    fun confirmCallsBackCancelDoesNot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both dialogs share one counter, so the final value of 1 also proves the cancel click
        // added nothing.
        var calls = 0
        val cancelled = PrintTipDialog(activity) { calls++ }.apply { show() }
        cancelled.findViewById<android.view.View>(R.id.text_cancel).performClick()
        assertFalse(cancelled.isShowing)
        assertEquals(0, calls)
        val confirmed = PrintTipDialog(activity) { calls++ }.apply { show() }
        confirmed.findViewById<android.view.View>(R.id.text_affirm).performClick()
        assertFalse(confirmed.isShowing)
        assertEquals(1, calls)
    }
}
