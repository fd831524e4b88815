// Stand-in for com.hyperai.hyperlpr3.bean.Plate (HyperLPR3 plate-recognition model): one recognised
// plate, its text and confidence.
package com.hyperai.hyperlpr3.bean

class Plate(var code: String? = null, var confidence: Float = 0f)
