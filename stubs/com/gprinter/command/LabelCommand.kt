// Stand-in for com.gprinter.command.LabelCommand (Gprinter SDK): only its FOOT enum, the cash-drawer
// connector pin that EscCommand.addGeneratePlus pulses (value m of ESC p m t1 t2).
package com.gprinter.command

class LabelCommand {
    enum class FOOT(val value: Byte) { F2(0) }
}
