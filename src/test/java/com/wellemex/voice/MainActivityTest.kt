/*
 * Drives MainActivity under Robolectric with a MockWebServer as the backend. Each test taps the
 * real buttons, lets the main looper run through settle, then checks the screen, RoomState and the
 * requests the server received. The token handed back has three dot-separated parts. Its middle
 * part is URL-safe Base64 JSON naming Ann, which Room.connect reads as the local participant's
 * name.
 */
package com.wellemex.voice

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.livekit.android.LiveKit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val server = MockWebServer()
    private lateinit var a: MainActivity

    @Before
    fun start() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = a.requireViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = a.requireViewById<View>(id).visibility == View.VISIBLE
    /**
     * A settle condition that already holds runs the main looper once, so click handlers and
     * posted work finish before the next step.
     */
    private fun tap(id: Int) = a.requireViewById<View>(id).performClick().also { settle { true } }

    /** Types the server and [name], picks chip 2 as the room and taps join, the backend answering [body]. */
    private fun join(body: String = """{"token":"$token","url":"wss://lk"}""", code: Int = 200, name: String = "Ann") {
        // The answer is queued before the click; MockWebServer serves queued answers in order.
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        a.requireViewById<TextView>(R.id.serverIn).text = server.url("/").toString()
        a.requireViewById<TextView>(R.id.nameIn).text = name
        tap(R.id.chip2)
        tap(R.id.joinBtn)
        // Waits until the status leaves connecting, whether join ended joined or with an error.
        settle { text(R.id.statusText) != a.getString(R.string.connecting) }
    }

    private val token = "h." + Base64.getUrlEncoder().encodeToString("""{"name":"Ann"}""".toByteArray()) + ".s"

    @Test
    fun appIsCreatedFromTheManifestAndInitsLiveKit() {
        assertTrue(a.application is App)
        assertSame(a.application, LiveKit.appContext)
        assertEquals(a.getString(R.string.idle), text(R.id.statusText))
    }

    @Test
    fun joinShowsCallScreenWithTheFiltersHandedOn() {
        join()
        // The room is chip 2's label, URL-encoded as UTF-8, and the tier is whatever RoomState
        // held.
        assertEquals("/token?room=%E8%BD%A6%E9%98%9F2&name=Ann&tier=normal", server.takeRequest().path)
        assertEquals(a.getString(R.string.joined), text(R.id.statusText))
        assertTrue(!shown(R.id.setupGroup) && shown(R.id.callGroup))
        assertEquals("车队2", text(R.id.roomLabel))
        assertEquals("Ann", (a.requireViewById<ViewGroup>(R.id.peopleCol).getChildAt(0) as TextView).text)
        val room = RoomState.room!!
        assertTrue(RoomState.connected && room.localParticipant.isMicrophoneEnabled())
        val p = room.overrides.audioOptions.audioProcessorOptions
        assertTrue(p.capturePostProcessor is TankAudioProcessor && p.renderPreProcessor is TankRenderProcessor)
    }

    @Test
    fun failedJoinKeepsSetup() {
        val full = """{"error":"room is full"}"""
        // A name of one space trims to empty, so join stops at the name hint and its queued answer
        // stays unused. The next join consumes that answer, which is why both joins carry the same
        // body.
        join(full, 403, name = " ")
        assertEquals(a.getString(R.string.hint_name), text(R.id.statusText))
        assertEquals(0, server.requestCount)
        join(full, 403)
        assertEquals(listOf("room is full", "room is full"), listOf(text(R.id.statusText), RoomState.lastError))
        assertTrue(shown(R.id.setupGroup) && !shown(R.id.callGroup))
    }

    @Test
    fun micFlipsBothWaysAndLeaveReturnsToSetup() {
        join()
        val on = a.getString(R.string.mic_on)
        tap(R.id.micBtn)
        assertTrue(text(R.id.micBtn) != on && !RoomState.room!!.localParticipant.isMicrophoneEnabled())
        tap(R.id.micBtn)
        assertEquals(on, text(R.id.micBtn))
        tap(R.id.leaveBtn)
        assertTrue(RoomState.room == null && !RoomState.connected && shown(R.id.setupGroup))
        assertEquals(a.getString(R.string.idle), text(R.id.statusText))
    }

    @Test
    fun gpsFixWhileJoinedFeedsStateFilterAndBackend() {
        // Permission is granted before join because startGps checks it only at that point.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Starting at true lets settle wait for the backend's false to arrive.
        RoomState.amMember = true
        join()
        server.enqueue(MockResponse().setBody("""{"member":false}"""))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.5; longitude = 121.25; speed = 10f }
        // The fix's 10 m/s becomes 36.0 km/h through onFix's conversion.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle { !RoomState.amMember }
        assertEquals(listOf(31.5, 121.25, 36.0), listOf(RoomState.myLat, RoomState.myLng, TankAudioProcessor.speedKmh))
        // The first request is join's token fetch; the second is the location report.
        server.takeRequest()
        assertEquals("""{"room":"车队2","name":"Ann","lat":31.5,"lng":121.25}""", server.takeRequest().body.readUtf8())
        assertTrue(!RoomState.amMember)
    }
}
