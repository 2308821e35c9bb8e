/*
 * Unit tests for core helpers: JsonX's lenient readers, Http's error mapping and token-refresh
 * rule, Fmt and StatusText formatting, Geo distance and Session clearing. Only
 * httpEnvelopeErrorsAndRefresh starts a server and points Http.backend at it. The other tests are
 * plain calls, run under AndroidJUnit4 so that Session can get an application context.
 */
package com.velvivio.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.velvivio.core.geo.Geo
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.net.ApiException
import com.velvivio.core.net.Http
import com.velvivio.core.net.JsonX
import com.velvivio.core.net.Session
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.StatusText
import com.velvivio.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on in core/: JsonX's readers, Http's envelope, errors and refresh, Fmt, StatusText, Geo, Session. */
@RunWith(AndroidJUnit4::class)
class CoreTest {
    private val base = "https://api.haulage.example/admin-api/v1"
    /**
     * Parses a JSON string into an object for the reader tests.
     */
    private fun o(s: String) = JsonParser.parseString(s).asJsonObject

    @Test fun jsonReaders() {
        val j = o("""{"a":null,"b":"x","n":12.5,"f":"1","t":true,"bad":"zz"}""")
        // a is null, so s moves on to b and returns x.
        assertEquals("x", JsonX.s(j, "a", "b"))
        // 12.5 read as an int gives 12.
        assertEquals(12, JsonX.i(j, "n"))
        // bad is present but reads as zz, so i returns 0 rather than falling through to n's 12.
        assertEquals(0, JsonX.i(j, "bad", "n"))
        // b takes the string 1 and the boolean true as true; the string x reads as false.
        assertTrue(JsonX.b(j, "f") && JsonX.b(j, "t") && !JsonX.b(j, "b"))
        // list finds the array under records; total sits beside it.
        assertEquals(2, JsonX.list(JsonParser.parseString("""{"records":[{},{}],"total":9}""")).size)
        assertEquals(9, JsonX.total(JsonParser.parseString("""{"list":[],"total":9}""")))
        // list is an object here, not an array, so the result is empty and rows is not read.
        assertEquals(0, JsonX.list(JsonParser.parseString("""{"list":{},"rows":[{}]}""")).size)
        // A bare array counts its elements as the total.
        assertEquals(1, JsonX.total(JsonParser.parseString("""[{"id":1}]""")))
    }

    @Test fun httpEnvelopeErrorsAndRefresh() = runBlocking {
        val server = StandInServer().start()
        Http.backend = server.origin
        try {
            server.seedUser("13600000001", "pw123456", "DRIVER")
            val token = JsonX.s(JsonX.obj(Http.post(base, "/public/auth/login", mapOf("phone" to "13600000001", "password" to "pw123456"))), "accessToken")
            assertTrue(token.isNotBlank())
            val wrong = runCatching { Http.post(base, "/public/auth/login", mapOf("phone" to "13600000001", "password" to "nope")) }.exceptionOrNull()
            // A wrong password surfaces as an ApiException with a message and a nonzero code.
            assertTrue(wrong is ApiException && wrong.message.isNotBlank() && wrong.code != 0)
            var refreshed = 0
            Http.tokenProvider = { token }
            // The refresher counts its calls and reports failure, so the 401 reaches the caller.
            Http.tokenRefresher = { refreshed++; false }
            server.expireAllAccessTokens()
            val expired = runCatching { Http.get(base, "/app/message/unread-count", emptyMap(), token) }.exceptionOrNull()
            assertEquals(401, (expired as ApiException).code)
            // Exactly one refresh attempt is made for the expired request.
            assertEquals(1, refreshed)
            runCatching { Http.post(base, "/public/auth/refresh", mapOf("refreshToken" to "bad")) }
            // A failing /public/ call must not trigger a refresh, so the count stays 1.
            assertEquals("no refresh for /public/*", 1, refreshed)
        } finally { server.stop() }
    }

    @Test fun formatting() {
        // 12345 becomes ¥1.2万, and a negative amount is shown as ¥0.
        assertEquals("¥1.2万", Fmt.moneyShort(12345.0))
        assertEquals("¥0", Fmt.moneyShort(-5.0))
        assertEquals("—", Fmt.km(0.0))
        // Seconds and milliseconds for the same instant format to the same date.
        assertEquals(Fmt.date(1_700_000_000L), Fmt.date(1_700_000_000_000L))
        assertEquals("138****5678", Fmt.phoneMask("13812345678"))
        assertEquals("待接单", StatusText.label("published"))
        assertEquals("—", StatusText.label(""))
        assertEquals("error", StatusText.tone("CANCELLED"))
    }

    @Test fun geoDistance() {
        // One degree of latitude is about 111.2 km. The second pair crosses the 180° meridian, so
        // it is 2 degrees apart, not 358.
        assertEquals(111.2, Geo.distanceKm(GeoPoint(30.0, 120.0), GeoPoint(31.0, 120.0)), 0.1)
        assertEquals(222.4, Geo.distanceKm(GeoPoint(0.0, 179.0), GeoPoint(0.0, -179.0)), 0.2)
    }

    @Test fun sessionClearsEverything() {
        val s = Session.user(ApplicationProvider.getApplicationContext())
        s.token = "t"; s.role = "DRIVER"
        assertTrue(s.isLoggedIn)
        s.clear()
        assertFalse(s.isLoggedIn)
        // clear also resets role to the empty string, not only the token.
        assertEquals("", s.role)
    }
}
