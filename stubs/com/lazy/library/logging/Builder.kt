// Stand-in for the Builder of the com.lazy.library.logging (Logcat) logging library: holds the log
// folder and the lowest android.util.Log priority that goes to logcat and to the file ('\u0000' = all).
package com.lazy.library.logging

import java.io.File

class Builder {
    var savePath: File? = null
        private set
    var logCatLevel: Char = '\u0000'
        private set
    var fileLevel: Char = '\u0000'
        private set

    fun logSavePath(dir: File): Builder = apply { savePath = dir }

    fun logCatLogLevel(level: Char): Builder = apply { logCatLevel = level }

    fun fileLogLevel(level: Char): Builder = apply { fileLevel = level }
}
