package androidx.tracing

import android.view.ContextThemeWrapper
import android.view.inputmethod.EditorInfo
import com.google.android.material.appbar.AppBarLayout
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {
    @Test
    fun wrappersActOnRealViews() {
        val bar = AppBarLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light))
        ApiModelHelper.setAppBarKeyboardNavigationCluster(bar, true)
        assertTrue(bar.isKeyboardNavigationCluster)

        val info = EditorInfo()
        val types = arrayOf("image/png", "image/gif")
        ApiModelHelper.setContentMimeTypes(info, types)
        assertSame(types, info.contentMimeTypes)
    }
}
