// Stand-in for utils.FileUtils of the com.zy.devicelibrary device-info library: the device
// fingerprint, a random UUID made once and kept in device.txt in the app's files dir, then read back.
package com.zy.devicelibrary.utils

import com.zy.devicelibrary.UtilsApp
import java.io.File
import java.util.UUID

object FileUtils {
    @Synchronized
    fun getSDDeviceTxt(): String {
        val file = File(UtilsApp.app.filesDir, "device.txt")
        if (file.isFile) {
            val saved = file.readText().trim()
            if (saved.isNotEmpty()) return saved
        }
        val id = UUID.randomUUID().toString()
        file.parentFile?.mkdirs()
        file.writeText(id)
        return id
    }
}
