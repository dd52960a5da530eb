/*
 * Filters downlink 16-bit little-endian PCM in place, one channel at a time. Each sample goes
 * through a fixed 110 Hz first-order high-pass, then softLimit. Unlike the uplink processor it
 * keeps no adaptive state, so each output depends only on the input and the per-channel filter
 * history.
 */
package com.wellemex.voice

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.tanh

/**
 * 渲染（听到对面）侧听感：110Hz 一阶高通 + 柔限幅（防过载炸裂）。
 *
 * 只做高通和防毛边，不做音量压缩。
 *
 * processAudio 内部的任何异常都被吞掉，该帧原样放过。
 *
 * 滤波状态跟着采样率/声道走，重新初始化时清零。
 */
class TankRenderProcessor : AudioProcessorInterface {

    override fun getName(): String = "TankRenderProcessor"

    override fun isEnabled(): Boolean = enabled

    companion object {
        @Volatile var enabled = true // 默认开
    }

    private var sampleRate = 48000
    private var channels = 1
    private var hpCoef = 0.0
    private val hpIn = DoubleArray(2)
    private val hpOut = DoubleArray(2)
    /**
     * Samples whose magnitude is at or below knee pass through unchanged. ceil is the value the
     * limited output approaches.
     */
    private val knee = 0.75        // 绝对值超过这里开始柔限（防毛边爆音）
    private val ceil = 0.98

    override fun initializeAudioProcessing(sampleRate: Int, numChannels: Int) {
        this.sampleRate = sampleRate
        this.channels = numChannels.coerceIn(1, 2)
        // 高通截止 110Hz
        val fc = 110.0
        // At 48000 Hz this gives about 0.9857.
        hpCoef = exp(-2.0 * PI * fc / sampleRate)
        hpIn.fill(0.0); hpOut.fill(0.0)
    }

    /**
     * Keeps the current channel count and clears the filter history.
     */
    override fun resetAudioProcessing(newRate: Int) = initializeAudioProcessing(newRate, channels)

    // 软膝柔限：|v|<=knee 直通；超过 knee 用 tanh 平滑弯曲，渐近 ceil 封顶不硬削。
    private fun softLimit(v: Double): Double {
        val a = abs(v)
        if (a <= knee) return v
        // For v = 0.9, r = 0.15/0.23 ≈ 0.652 and tanh(r) ≈ 0.573, so the output is 0.75 +
        // 0.23·0.573 ≈ 0.882. At the knee r is 0 and the slope is 1, so the curve joins the
        // straight pass-through segment without a kink.
        val r = (a - knee) / (ceil - knee)
        val lim = knee + (ceil - knee) * tanh(r)
        return if (v < 0) -lim else lim
    }

    override fun processAudio(sampleRateHz: Int, numFrames: Int, buffer: ByteBuffer) {
        if (!enabled) return
        try { processInner(sampleRateHz, numFrames, buffer) } catch (_: Throwable) { /* 异常就放过这帧 */ }
    }

    private fun processInner(sampleRateHz: Int, numFrames: Int, buffer: ByteBuffer) {
        // A rate change recomputes the coefficient for the new rate and clears the filter history.
        if (sampleRateHz != sampleRate) initializeAudioProcessing(sampleRateHz, channels)
        val shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A trailing partial frame is ignored.
        val total = minOf(numFrames, shorts.remaining() / channels)
        if (total <= 0) return
        for (i in 0 until total) {
            for (c in 0 until channels) {
                val idx = i * channels + c
                val x = shorts.get(idx) / 32768.0
                // 一阶高通
                val h = hpCoef * (hpOut[c] + x - hpIn[c])
                hpIn[c] = x; hpOut[c] = h
                // 仅柔 soft-clip（防毛边爆音），不做压缩
                val y = softLimit(h)
                // softLimit keeps the value under 0.98, so clamping only guards the conversion to
                // a short.
                val s = (y * 32767.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                shorts.put(idx, s.toShort())
            }
        }
    }
}
