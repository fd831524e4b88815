package com.android.common.fragment

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    /**
     * Asked by BaseActivity before its own back handling; true consumes the press.
     */
    open fun onBackPressed(): Boolean = false
}
