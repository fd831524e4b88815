// Stand-in for com.gprinter.utils.Command (Gprinter SDK): the printer's command language.
package com.gprinter.utils

enum class Command { ESC }
