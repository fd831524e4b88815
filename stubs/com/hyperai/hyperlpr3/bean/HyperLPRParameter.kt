// Stand-in for com.hyperai.hyperlpr3.bean.HyperLPRParameter (HyperLPR3 plate-recognition model): the
// model's settings; the stand-in model keeps only the maxNum and recConfidenceThreshold it uses.
package com.hyperai.hyperlpr3.bean

class HyperLPRParameter {
    var maxNum = 3
        private set
    var recConfidenceThreshold = 0.75f
        private set

    fun setDetLevel(level: Int) = this
    fun setMaxNum(num: Int) = apply { maxNum = num }
    fun setRecConfidenceThreshold(threshold: Float) = apply { recConfidenceThreshold = threshold }
    fun setBoxConfThreshold(threshold: Float) = this
    fun setThreads(num: Int) = this
    fun setUseHalf(use: Boolean) = this
}
