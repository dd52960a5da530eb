// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which can't run here: audioswitch and
// the WebRTC Android build aren't served by the registries, and WebRTC needs Android's native libraries.
// Only the members this app calls. It keeps what it is handed and sends no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room

object LiveKit {
    @Volatile var appContext: Context? = null
        private set

    fun init(appContext: Context) {
        this.appContext = appContext.applicationContext
    }

    fun create(appContext: Context, overrides: LiveKitOverrides): Room = Room(overrides)
}

class LiveKitOverrides(val audioOptions: AudioOptions)

class AudioOptions(val audioProcessorOptions: AudioProcessorOptions)
