// Stand-in for com.sunmi.printerx.enums.ImageAlgorithm (Sunmi printerx SDK): how images are turned into dots.
package com.sunmi.printerx.enums

enum class ImageAlgorithm { DITHERING }
