package com.android.common.viewmodel

import androidx.lifecycle.ViewModel

open class EmptyViewNodel : ViewModel()
