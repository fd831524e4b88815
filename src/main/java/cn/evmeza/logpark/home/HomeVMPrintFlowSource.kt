/*
 * A factory lambda: each call builds a new, separate shared flow of byte vectors.
 */
package cn.evmeza.logpark.home

import java.util.Vector
import kotlinx.coroutines.flow.MutableSharedFlow

internal val HomeVMPrintFlowSource = { MutableSharedFlow<Vector<Byte>>() }
