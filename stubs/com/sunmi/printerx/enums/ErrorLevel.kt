// Stand-in for com.sunmi.printerx.enums.ErrorLevel (Sunmi printerx SDK): QR code error correction levels.
package com.sunmi.printerx.enums

enum class ErrorLevel { L }
