/*
 * Filters uplink 16-bit little-endian PCM in place, one channel at a time. Each sample goes
 * through a first-order high-pass, and a share of a low-pass signal is then subtracted from it.
 * While filtering, the loop adds up low-pass and high-pass energy. After the frame, that ratio and
 * the externally written speedKmh are blended into strength, which moves the high-pass cutoff. A
 * strength or cutoff change therefore takes effect only from the next processAudio call.
 */
package com.wellemex.voice

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * 坦克对讲上行音频处理：按车速和低频能量自适应的一阶高通。
 *
 * 高通截止频率随 strength 在 150Hz（strength=0）↔ 220Hz（strength=1）之间变化；
 * strength 由车速（15↔60km/h）和"低频能量/高频能量"比值两路取大后平滑得到。
 * 另外按 strength 减去一部分低通成分，压低频。
 *
 * processAudio 内部的任何异常都被吞掉，该帧原样放过。
 *
 * 滤波状态跟着采样率/声道走，重新初始化时清零。
 */
class TankAudioProcessor : AudioProcessorInterface {

    override fun getName(): String = "TankAudioProcessor"

    override fun isEnabled(): Boolean = enabled

    // 车速(km/h)，由外部写入
    companion object {
        /**
         * speedKmh is read once per frame, after filtering.
         */
        @Volatile var speedKmh = 0.0
        @Volatile var enabled = true
    }

    private var sampleRate = 48000
    private var channels = 1

    // 一阶高通(基线150Hz) + 一阶低通(200Hz)
    private var hpCoef = 0.0
    private var lpCoef = 0.0
    // 风噪强度 0 → 1，速度目标+能量判定两路取大、平滑
    private var strength = 0.0
    private val hpIn = DoubleArray(2)
    private val hpOut = DoubleArray(2)
    private val lpState = DoubleArray(2)

    override fun initializeAudioProcessing(sampleRate: Int, numChannels: Int) {
        this.sampleRate = sampleRate
        // The channel count is clamped to match the two-slot state arrays.
        this.channels = numChannels.coerceIn(1, 2)
        setCutoff(150.0) // 基线 150Hz
        lpCoef = coef(200.0)
        hpIn.fill(0.0); hpOut.fill(0.0)
        lpState.fill(0.0)
    }

    override fun resetAudioProcessing(newRate: Int) {
        // Keeps the current channel count. Reinitializing also clears the filter state and resets
        // the cutoff to 150 Hz.
        initializeAudioProcessing(newRate, channels)
    }

    /**
     * The coefficient is exp(-2πf/fs). At 48000 Hz, 150 Hz gives about 0.9806.
     */
    private fun coef(freq: Double) = exp(-2.0 * PI * freq / sampleRate)

    // 上次设进去的截止频率——差够大才重算系数
    private var hpCutoff = 150.0

    /** 按截止频率重算一阶高通系数。 */
    private fun setCutoff(freq: Double) {
        hpCutoff = freq
        hpCoef = coef(freq)
    }

    override fun processAudio(sampleRateHz: Int, numFrames: Int, buffer: ByteBuffer) {
        // When disabled, the buffer is left untouched.
        if (!enabled) return
        try { processInner(sampleRateHz, numFrames, buffer) } catch (_: Throwable) { /* 异常就放过这帧 */ }
    }

    private fun processInner(sampleRateHz: Int, numFrames: Int, buffer: ByteBuffer) {
        // A rate change clears the filters and resets the cutoff, but strength is kept, so the
        // next frame re-raises the cutoff.
        if (sampleRateHz != sampleRate) initializeAudioProcessing(sampleRateHz, channels)
        val shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A trailing partial frame is ignored.
        val total = minOf(numFrames, shorts.remaining() / channels)
        if (total <= 0) return

        // 这一帧的低频能量 vs 高频能量(HP 后剩下的部分)
        var lfE = 0.0
        var hfE = 0.0
        for (i in 0 until total) {
            for (c in 0 until channels) {
                val idx = i * channels + c
                val x = shorts.get(idx) / 32768.0
                // 一阶高通：y[n] = a*(y[n-1] + x[n] - x[n-1])
                val hp = hpCoef * (hpOut[c] + x - hpIn[c])
                hpIn[c] = x; hpOut[c] = hp
                // 低通估低频包络
                lpState[c] = lpCoef * lpState[c] + (1 - lpCoef) * x
                lfE += lpState[c] * lpState[c]
                hfE += hp * hp
                // 减去按 strength 加权的低通成分，压低频
                val out = hp - strength * 0.60 * lpState[c]
                // The result is clamped to the 16-bit range, so out = 1.2 gives 39320, which
                // becomes 32767.
                val s = (out * 32767.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                shorts.put(idx, s.toShort())
            }
        }
        // 风噪判定：低频能量/高频能量
        val byFreq = ((lfE / max(hfE, 1e-9) - 1.0) / 4.0).coerceIn(0.0, 1.0) // 比值 1↔5 → 0↔1
        val sp = speedKmh
        val bySpeed = when {
            sp <= 15.0 -> 0.0
            sp >= 60.0 -> 1.0
            else -> (sp - 15.0) / 45.0
        }
        // Weighting the frequency path by 0.85 means it alone can push want to at most 0.85, while
        // speed can reach 1.
        val want = max(bySpeed, 0.85 * byFreq).coerceIn(0.0, 1.0)
        // 平滑 strength；截止频率跟着 strength 走，变化超过 1.5Hz 才重算系数
        strength = strength * 0.90 + 0.10 * want
        // strength 0.1 gives a target of 157 Hz. That is 7 Hz away from 150, which exceeds 1.5, so
        // the coefficient is recomputed.
        val targetHp = 150.0 + 70.0 * strength // 150 ↔ 220 Hz
        if (abs(targetHp - hpCutoff) > 1.5) setCutoff(targetHp)
    }
}
