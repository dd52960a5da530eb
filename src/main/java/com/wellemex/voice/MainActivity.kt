/*
 * Joins a voice room and runs the call screen. join reads three fields, fetches a token and URL
 * from ServerApi on the IO dispatcher, and connects a LiveKit Room with the uplink and downlink
 * audio processors. It then records the room in the shared RoomState and switches to the call
 * view. While joined, GPS fixes update RoomState, feed the vehicle speed to TankAudioProcessor and
 * are posted to the server that issued the token. leave stops GPS, disconnects and returns to the
 * setup view.
 */
package com.wellemex.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：填服务器/房间/名字加入对讲房间，通话中切麦克风、离开；在房间里时上报 GPS。
 */
class MainActivity : Activity() {
    /**
     * Coroutines launched here run on the main thread unless they switch dispatcher.
     */
    private val scope = MainScope()
    private lateinit var statusText: TextView
    lateinit var micBtn: Button

    /**
     * Base URL of the last successful join; onFix reports locations to it.
     */
    private var server = ""
    /**
     * One listener instance is kept so leave can unregister exactly what startGps registered.
     */
    private val gps = LocationListener { onFix(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        micBtn = findViewById(R.id.micBtn)
        // Each chip copies its own label into the room field.
        for (id in intArrayOf(R.id.chip1, R.id.chip2, R.id.chip3)) {
            val chip = findViewById<Button>(id)
            chip.setOnClickListener { findViewById<EditText>(R.id.roomIn).setText(chip.text) }
        }
        findViewById<Button>(R.id.joinBtn).setOnClickListener { join() }
        // Taps do nothing while no room is set.
        micBtn.setOnClickListener { RoomState.room?.let { r -> scope.launch { toggleMic(r) } } }
        findViewById<Button>(R.id.leaveBtn).setOnClickListener { leave() }
        statusText.setText(R.string.idle)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }

    private fun join() {
        val fields = listOf(R.id.serverIn to R.string.hint_server, R.id.roomIn to R.string.hint_room, R.id.nameIn to R.string.hint_name)
        val values = fields.map { findViewById<EditText>(it.first).text.toString().trim() }
        // Fields are checked in the order server, room, name, after trimming. The first empty one
        // puts its hint in the status line and no request is sent; for example, a name of a single
        // space shows hint_name.
        val empty = values.indexOfFirst { it.isEmpty() }
        if (empty >= 0) { statusText.setText(fields[empty].second); return }
        val (base, room, name) = values
        statusText.setText(R.string.connecting)
        scope.launch {
            try {
                val (token, url) = withContext(Dispatchers.IO) {
                    ServerApi.tokenAndUrl(this@MainActivity, base, room, name, RoomState.tier, RoomState.code, RoomState.dayKey)
                }
                // The capture post-processor filters what is sent, and the render pre-processor
                // filters what is played.
                val processors = AudioProcessorOptions(capturePostProcessor = TankAudioProcessor(), renderPreProcessor = TankRenderProcessor())
                val r = LiveKit.create(applicationContext, overrides = LiveKitOverrides(audioOptions = AudioOptions(audioProcessorOptions = processors)))
                r.connect(url, token)
                r.localParticipant.setMicrophoneEnabled(true)
                // RoomState is written only after connect and enabling the mic succeed, so a
                // failure above leaves the previous state and the setup screen in place.
                server = base
                RoomState.room = r
                RoomState.roomName = room
                RoomState.displayName = name
                RoomState.connected = true
                showCall(r)
                startGps()
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    /** A failure: its message goes to [RoomState.lastError] and the status line. */
    fun showError(e: Throwable) {
        RoomState.lastError = e.message ?: e.toString()
        statusText.text = RoomState.lastError
    }

    private fun showScreen(inCall: Boolean, status: Int) {
        findViewById<View>(R.id.setupGroup).visibility = if (inCall) View.GONE else View.VISIBLE
        findViewById<View>(R.id.callGroup).visibility = if (inCall) View.VISIBLE else View.GONE
        statusText.setText(status)
    }

    private fun showCall(r: Room) {
        showScreen(true, R.string.joined)
        findViewById<TextView>(R.id.roomLabel).text = RoomState.roomName
        micBtn.setText(R.string.mic_on)
        val people = findViewById<LinearLayout>(R.id.peopleCol)
        people.removeAllViews()
        // The local participant is listed first, then each remote one; the list is rebuilt on
        // every call.
        val names = listOf(r.localParticipant.name) + r.remoteParticipants.values.map { it.name }
        for (n in names) people.addView(TextView(this).apply { text = n })
    }

    private fun leave() {
        // Updates are removed first so that no further fix is reported for the room being left.
        getSystemService(LocationManager::class.java).removeUpdates(gps)
        RoomState.room?.disconnect()
        RoomState.room = null
        RoomState.connected = false
        showScreen(false, R.string.idle)
    }

    private fun startGps() {
        // Without fine location permission GPS is skipped silently, and the call still works.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // At most one fix every 2000 ms, with no minimum distance.
        getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, gps)
    }

    /** 每个 GPS 定位：记坐标、车速喂给上行滤波，后台上报位置。 */
    private fun onFix(loc: Location) {
        RoomState.myLat = loc.latitude
        RoomState.myLng = loc.longitude
        // Location speed is in metres per second; times 3.6 gives km/h, so 10 m/s becomes 36.0. A
        // fix without a speed gives 0.
        TankAudioProcessor.speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        scope.launch(Dispatchers.IO) {
            try {
                // The backend's answer sets RoomState.amMember. A failed report only sets
                // lastError and leaves the status line alone.
                RoomState.amMember = ServerApi.reportLoc(this@MainActivity, server, RoomState.roomName, RoomState.displayName, loc.latitude, loc.longitude)
            } catch (e: Exception) {
                RoomState.lastError = e.message ?: e.toString()
            }
        }
    }
}
