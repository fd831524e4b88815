// Stand-in for com.hyperai.hyperlpr3.bean.HyperLPRParameter (HyperLPR3 plate-recognition model): the
// model's settings; the stand-in model uses maxNum and recConfidenceThreshold.
package com.hyperai.hyperlpr3.bean

class HyperLPRParameter {
    var detLevel = 0
        private set
    var maxNum = 3
        private set
    var recConfidenceThreshold = 0.75f
        private set
    var boxConfThreshold = 0.3f
        private set
    var threads = 1
        private set
    var useHalf = false
        private set

    fun setDetLevel(level: Int) = apply { detLevel = level }
    fun setMaxNum(num: Int) = apply { maxNum = num }
    fun setRecConfidenceThreshold(threshold: Float) = apply { recConfidenceThreshold = threshold }
    fun setBoxConfThreshold(threshold: Float) = apply { boxConfThreshold = threshold }
    fun setThreads(num: Int) = apply { threads = num }
    fun setUseHalf(use: Boolean) = apply { useHalf = use }
}
