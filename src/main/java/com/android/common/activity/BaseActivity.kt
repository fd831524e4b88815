/*
 * Base for activities that wraps each one's context through LocaleHelper, offers back presses to
 * BaseFragment children before the default handling, and makes subclasses supply initData.
 */
package com.android.common.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.common.fragment.BaseFragment
import com.android.common.utils.LocaleHelper

abstract class BaseActivity : AppCompatActivity() {
    private val TAG = "BaseActivity"

    companion object {
        const val ACTIVE = "active"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the subclass receives the restored state bundle and is
        // responsible for setting its own content view.
        initData(savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onBackPressed() {
        //传递给子Fragment
        val fragments = supportFragmentManager.fragments
        // Fragments are asked in list order; the first one that returns true consumes the press,
        // and other fragment types are skipped.
        for (i in fragments.indices) {
            //从最底层开始传递事件
            if (fragments[i] is BaseFragment) {
                if ((fragments[i] as BaseFragment).onBackPressed()) {
                    return
                }
            }
        }
        super.onBackPressed()
    }

    protected abstract fun initData(savedInstanceState: Bundle?)

}
