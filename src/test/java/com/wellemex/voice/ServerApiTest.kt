/*
 * Checks ServerApi's request paths and JSON bodies, how it turns backend answers into results and
 * errors, and that the client from Tls trusts only the bundled certificate. Answers are queued on
 * a MockWebServer before the calls are made. Each sent() then takes the next request in call
 * order.
 */
package com.wellemex.voice

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    @get:Rule val server = MockWebServer()
    private val ctx = RuntimeEnvironment.getApplication()
    private val base get() = server.url("/").toString() // ends with "/"

    private fun answer(vararg bodies: String, code: Int = 200) =
        bodies.forEach { server.enqueue(MockResponse().setResponseCode(code).setBody(it)) }

    /**
     * A GET has no body, so its line ends in a single space.
     */
    private fun sent() = server.takeRequest().let { it.path + " " + it.body.readUtf8() }

    @Test
    fun callsSendWhatTheirCallersGive() {
        answer("""{"token":"t","url":"u"}""", """{"room_id":"x"}""", """{"room_id":"y"}""", "{}", "{}", "{}")
        assertEquals("t" to "u", ServerApi.tokenAndUrl(ctx, base, "r 1", "A", "vip", "C", "D"))
        assertEquals("x", ServerApi.createRoom(ctx, base, "normal", "N", "pw", ""))
        assertEquals("y", ServerApi.createRoom(ctx, base, "normal", "N", "", "", "y"))
        ServerApi.sos(ctx, base, "r", "A", 1.5, 2.5, 0f)
        ServerApi.sos(ctx, base, "r", "A", acc = 7f)
        assertTrue(ServerApi.reportLoc(ctx, base, "r", "A", 1.5, 2.5)) // no "member": true
        // The space in "r 1" is form-encoded as +, and the code and day key arguments appear as
        // code and dk.
        assertEquals("/token?room=r+1&name=A&tier=vip&code=C&dk=D ", sent())
        assertEquals("""/api/room/create {"tier":"normal","name":"N","password":"pw","code":""}""", sent())
        assertEquals("""/api/room/create {"tier":"normal","name":"N","password":"","code":"","room_id":"y"}""", sent())
        assertEquals("""/api/sos {"room":"r","name":"A","lat":1.5,"lng":2.5}""", sent())
        // When acc is the only extra argument, no lat or lng is sent; acc appears in neither sos
        // body.
        assertEquals("""/api/sos {"room":"r","name":"A"}""", sent())
        assertEquals("""/api/loc {"room":"r","name":"A","lat":1.5,"lng":2.5}""", sent())
    }

    @Test
    fun readsWhatTheBackendAnswers() {
        answer(
            """{"rooms":[{"name":"A"},{"room_id":"r1","name":"Convoy","online":2,"max":5},
            {"room_id":"r2","has_password":true,"online":0,"max":3}]}""",
            """{"valid":true}""", "not json",
        )
        // The entry without room_id is dropped. A label is the name and id, or the id alone,
        // followed by online/max and a lock when the room has a password; the third value carries
        // that flag.
        assertEquals(
            listOf(Triple("r1", "Convoy · r1  (2/5)", false), Triple("r2", "r2  (0/3) 🔒", true)),
            ServerApi.listRooms(ctx, base, "normal"),
        )
        assertEquals("/api/rooms?tier=normal ", sent())
        assertTrue(ServerApi.verifyVip(ctx, base, "C"))
        // An answer that is not JSON counts as invalid instead of throwing.
        assertFalse(ServerApi.verifyVip(ctx, base, "C"))
        // Both answers carry status 500. checkDayKey returns false on the first, and listRooms
        // throws an ApiError whose message is the status, since that body has no error field.
        answer("{}", "oops", code = 500)
        assertFalse(ServerApi.checkDayKey(ctx, base, "D"))
        // the server's {"error"} message: MainActivityTest.failedJoinKeepsSetup
        assertEquals("HTTP 500", assertThrows(ServerApi.ApiError::class.java) { ServerApi.listRooms(ctx, base, "") }.msg)
    }

    @Test
    fun tlsTrustsOnlyTheBundledCertificate() {
        // The bundled CA plus its private key lets the test server present exactly the certificate
        // the app trusts.
        val bundled = HeldCertificate.decode(File("src/main/res/raw/ca.pem").readText() + File("stubs/key.pem").readText())
        val other = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        for ((cert, accepted) in listOf(bundled to true, other to false)) {
            MockWebServer().use { tls ->
                tls.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
                tls.enqueue(MockResponse())
                // The host is rewritten to localhost to match the certificates' subject name.
                val call = Tls.client(ctx).newCall(Request.Builder().url(tls.url("/").newBuilder().host("localhost").build()).build())
                if (accepted) call.execute().close() else assertThrows(SSLException::class.java) { call.execute() }
            }
        }
    }
}
