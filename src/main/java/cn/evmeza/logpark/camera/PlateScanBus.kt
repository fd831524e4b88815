/*
 * Keeps the latest plate and camera frame both as hot flows and as one-shot pending slots that a
 * late caller can take with the consume methods. Frame delivery can be switched off, which clears
 * the pending frame. A non-empty plate switches delivery back on and re-arms the once-only
 * schedule flag.
 */
package cn.evmeza.logpark.camera

import kotlin.jvm.JvmStatic
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 简单的车牌事件总线：
 * - 检测到车牌后立即发出一次事件
 * - 暴露 emitPlate 供调用；暴露 plate SharedFlow 供收集
 */
object PlateScanBus {
    data class Frame(val bytes: ByteArray, val width: Int, val height: Int)

    /**
     * The pending slots keep the last value even if no collector saw the emission, since the flows
     * below replay nothing.
     */
    private val pendingPlate = AtomicReference<String?>(null)
    private val pendingFrame = AtomicReference<Frame?>(null)
    private val frameEnabled = AtomicBoolean(true)
    private val frameScheduled = AtomicBoolean(false)

    /**
     * With one buffered slot and DROP_OLDEST, tryEmit never fails, and a slow collector sees only
     * the newest value.
     */
    private val _plate = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val plate = _plate.asSharedFlow()

    private val _frame = MutableSharedFlow<Frame>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val frame = _frame.asSharedFlow()

    @JvmStatic
    fun emitPlate(number: String?) {
        if (number.isNullOrEmpty()) return
        frameEnabled.set(true)      // 检测到车牌后恢复可能被暂停的流程
        frameScheduled.set(false)
        pendingPlate.set(number)
        _plate.tryEmit(number)
    }

    @JvmStatic
    fun tryScheduleFrameOnce(): Boolean = frameScheduled.compareAndSet(false, true)

    @JvmStatic
    fun emitFrame(bytes: ByteArray?, width: Int, height: Int) {
        if (!frameEnabled.get()) {
            return
        }
        // Null, empty or non-positive-size frames are dropped before the pending slot is touched.
        if (bytes == null || bytes.isEmpty() || width <= 0 || height <= 0) return
        val frame = Frame(bytes, width, height)
        pendingFrame.set(frame)
        _frame.tryEmit(frame)
    }

    @JvmStatic
    fun disableFrameDelivery() {
        frameEnabled.set(false)
        pendingFrame.set(null)
    }

    @JvmStatic
    fun consumePendingPlate(): String? = pendingPlate.getAndSet(null)

    @JvmStatic
    fun consumePendingFrame(): Frame? {
        // While delivery is off, any stale frame is cleared here as well, so it cannot be returned
        // later.
        if (!frameEnabled.get()) {
            pendingFrame.set(null)
            return null
        }
        return pendingFrame.getAndSet(null)
    }
}
