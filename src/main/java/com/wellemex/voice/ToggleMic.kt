/*
 * Flips the room's local microphone, updates the button label, and reports failures.
 */
package com.wellemex.voice

import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException

suspend fun MainActivity.toggleMic(room: Room) {
    runCatching {
        val now = !room.localParticipant.isMicrophoneEnabled()
        room.localParticipant.setMicrophoneEnabled(now)
        micBtn.text = if (now) "🎤  麦克风：开" else "🎤  麦克风：关"
    }.onFailure {
        // Cancellation is rethrown so the coroutine still stops.
        if (it is CancellationException) throw it
        showError(it)
    }
}
