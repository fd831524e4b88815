// Stand-in for com.sunmi.printerx.enums.DividingLine (Sunmi printerx SDK): kinds of dividing line.
package com.sunmi.printerx.enums

enum class DividingLine { EMPTY, DOTTED }
