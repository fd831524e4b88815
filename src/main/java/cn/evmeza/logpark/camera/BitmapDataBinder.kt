/*
 * Holds a Bitmap reference inside a Binder, overriding no Binder methods.
 */
package cn.evmeza.logpark.camera

import android.graphics.Bitmap
import android.os.Binder

class BitmapDataBinder(val bp: Bitmap) : Binder()
