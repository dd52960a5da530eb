/*
 * Sends synthetic sine tones through the uplink TankAudioProcessor and the downlink
 * TankRenderProcessor, then compares the last frame with the unprocessed tone. The speed and
 * enabled switches are shared static state, so reset restores them after each test.
 */
package com.wellemex.voice

import io.livekit.android.audio.AudioProcessorInterface
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

class FilterTest {
    @After
    fun reset() {
        TankAudioProcessor.speedKmh = 0.0
        TankAudioProcessor.enabled = true
    }

    /** 50 frames of 10 ms (48 kHz mono) of a tone through [p] (none: the tone itself); the last frame out. */
    private fun run(p: AudioProcessorInterface?, hz: Double, amp: Double): ShortArray {
        p?.initializeAudioProcessing(48000, 1)
        val out = ShortArray(480)
        for (f in 0 until 50) {
            val buf = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN)
            // The sample index continues across frames as f * 480 + i, so the tone has no phase
            // jump at frame edges.
            for (i in 0 until 480) buf.putShort((amp * 32767 * sin(2 * PI * hz * (f * 480 + i) / 48000)).toInt().toShort())
            buf.flip()
            p?.processAudio(48000, 480, buf)
            buf.asShortBuffer().get(out)
        }
        return out
    }

    /**
     * Normalised to full scale: a sine of amplitude 0.5 gives about 0.354.
     */
    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size) / 32768

    private fun peak(s: ShortArray) = s.maxOf { abs(it.toInt()) } / 32768.0

    @Test
    fun uplinkCutsLowToneMoreAtSpeedAndPassesWhenDisabled() {
        val still = rms(run(TankAudioProcessor(), 300.0, 0.5))
        TankAudioProcessor.speedKmh = 60.0
        val fast = rms(run(TankAudioProcessor(), 300.0, 0.5))
        assertTrue(fast < 0.99 * still)
        TankAudioProcessor.enabled = false
        assertArrayEquals(run(null, 300.0, 0.5), run(TankAudioProcessor(), 300.0, 0.5))
    }

    @Test
    fun downlinkPassesQuietToneAndLimitsFullScale() {
        assertEquals(rms(run(null, 1000.0, 0.3)), rms(run(TankRenderProcessor(), 1000.0, 0.3)), 0.005)
        // A full-scale tone must come out limited to 0.9 to 0.98 of full scale, while a 0.3 tone
        // keeps its level within 0.005.
        assertTrue(peak(run(TankRenderProcessor(), 1000.0, 1.0)) in 0.9..0.98)
    }
}
