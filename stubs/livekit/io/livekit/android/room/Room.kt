// Stand-in for the LiveKit Android SDK's Room (see io/livekit/android/LiveKit.kt for why): it takes the
// identity from the access token, keeps the audio processors and the mic state; no media, no remote peers.
package io.livekit.android.room

import io.livekit.android.LiveKitOverrides
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import org.json.JSONObject
import java.util.Base64

class Room(val overrides: LiveKitOverrides) {
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, RemoteParticipant> = emptyMap()

    /** Joins with a JWT access token; its payload names the participant. */
    suspend fun connect(url: String, token: String) {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        localParticipant.name = claims.optString("name").ifEmpty { claims.getString("sub") }
    }

    fun disconnect() {
        localParticipant.microphone = false
    }
}
