// Stand-in for the LiveKit Android SDK's audio processing hooks (see io/livekit/android/LiveKit.kt for why).
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun getName(): String

    fun isEnabled(): Boolean

    fun initializeAudioProcessing(sampleRate: Int, numChannels: Int)

    fun resetAudioProcessing(newRate: Int)

    fun processAudio(sampleRateHz: Int, numFrames: Int, buffer: ByteBuffer)
}

class AudioProcessorOptions(
    val capturePostProcessor: AudioProcessorInterface,
    val renderPreProcessor: AudioProcessorInterface,
)
