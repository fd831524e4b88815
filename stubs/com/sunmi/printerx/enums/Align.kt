// Stand-in for com.sunmi.printerx.enums.Align (Sunmi printerx SDK): text and image alignment.
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }
