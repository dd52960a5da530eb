// Stand-in for the LiveKit Android SDK's participants (see io/livekit/android/LiveKit.kt for why).
package io.livekit.android.room.participant

open class Participant {
    var name: String? = null
        internal set
}

class LocalParticipant : Participant() {
    internal var microphone = false

    fun isMicrophoneEnabled(): Boolean = microphone

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        microphone = enabled
    }
}

class RemoteParticipant : Participant()
