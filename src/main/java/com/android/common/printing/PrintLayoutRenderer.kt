package com.android.common.printing

import com.gprinter.command.EscCommand
import org.json.JSONObject

/**
 * One ticket layout for the Bluetooth ESC/POS printer, chosen by the json's "layout".
 */
interface PrintLayoutRenderer {
    val layoutName: String

    fun renderEsc(data: JSONObject): EscCommand
}
