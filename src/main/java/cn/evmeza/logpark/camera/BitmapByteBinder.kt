/*
 * Wraps a byte array and two size values in a Binder, overriding no Binder methods.
 */
package cn.evmeza.logpark.camera

import android.os.Binder

class BitmapByteBinder(
    val byteArray: ByteArray,
    val imgWidth: Int,
    val imgHeight: Int
) : Binder()
