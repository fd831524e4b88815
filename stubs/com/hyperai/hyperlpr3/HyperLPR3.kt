// Stand-in for com.hyperai.hyperlpr3.HyperLPR3, the plate-recognition model, which cannot be had
// here. It finds no plate by itself. Test hook: HyperLPR3.getInstance().setNextPlates(plate, ...)
// says what the camera frames show from then on (no arguments: nothing); plateRecognition returns
// those of them that pass init's recConfidenceThreshold, at most maxNum.
package com.hyperai.hyperlpr3

import android.content.Context
import com.hyperai.hyperlpr3.bean.HyperLPRParameter
import com.hyperai.hyperlpr3.bean.Plate

class HyperLPR3 private constructor() {
    @Volatile
    private var parameter = HyperLPRParameter()

    @Volatile
    private var shown: Array<out Plate> = emptyArray()

    fun init(context: Context, parameter: HyperLPRParameter) {
        this.parameter = parameter
    }

    fun setNextPlates(vararg plates: Plate) {
        shown = plates
    }

    /** Recognises the plates in one camera frame (e.g. NV21 bytes of width x height). */
    fun plateRecognition(image: ByteArray, height: Int, width: Int, rotation: Int, format: Int): Array<Plate> {
        val p = parameter
        return shown.filter { it.confidence >= p.recConfidenceThreshold }.take(p.maxNum).toTypedArray()
    }

    companion object {
        private val instance = HyperLPR3()

        @JvmStatic
        fun getInstance(): HyperLPR3 = instance
    }
}
