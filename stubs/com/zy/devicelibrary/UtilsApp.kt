// Stand-in for UtilsApp of the com.zy.devicelibrary device-info library: keeps the application for
// the library's utilities.
package com.zy.devicelibrary

import android.app.Application

object UtilsApp {
    lateinit var app: Application
        private set

    fun init(application: Application) {
        app = application
    }
}
