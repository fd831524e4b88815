// Stand-in for com.gprinter.utils.ConnMethod (Gprinter SDK): how the printer is reached.
package com.gprinter.utils

enum class ConnMethod { BLUETOOTH }
