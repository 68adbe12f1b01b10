/*
 * Runs the app's ApiProvider and AuthRepository over real HTTP. Most tests talk to the Backend
 * replacement started in setUp. Tests that need scripted drops, headers or bodies use
 * withLocalServer's MockWebServer instead. TokenManager is a shared singleton, so setUp
 * initialises it and clears any earlier token, and ApiConfig.baseUrl decides which server a call
 * reaches. Results are read from the token TokenManager kept, the requests each server recorded,
 * and ErrorEventBus.
 */
package com.example.dymestyandroid.api

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.repository.AuthRepository
import com.rennorio.stubs.backend.Backend
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * What every job rests on: ApiProvider's service against the backend replacement (token on each
 * call, expiry code 2004, retry of transient failures, error codes to ErrorEventBus) and the
 * app's own AuthRepository signing up and logging in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiProviderTest {
    /**
     * Created fresh in setUp and shut down in tearDown, so no accounts or sessions carry over
     * between tests.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        TokenManager.init(ApplicationProvider.getApplicationContext<Application>())
        TokenManager.clearToken()
        backend = Backend().start()
        // Reset for every test, which also undoes the address withLocalServer set in a previous
        // test.
        ApiConfig.baseUrl = backend.url
    }

    @After
    fun tearDown() {
        // Runs any work the calls posted to the main looper before the backend stops answering.
        shadowOf(Looper.getMainLooper()).idle()
        backend.shutdown()
    }

    private fun withLocalServer(block: (MockWebServer) -> Unit) {
        val server = MockWebServer()
        // Port 0 lets the system pick a free port; server.port then reports which one was chosen.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            ApiConfig.baseUrl = "http://127.0.0.1:${server.port}"
            block(server)
        } finally {
            server.shutdown()
        }
    }

    /**
     * Follows the sign-up path in order: request a mail code, read that code from the backend's
     * state, register with it, then log in. Returns the User that login gives back.
     */
    private fun signUpAndLogIn(email: String, password: String = "secret-1"): User = runBlocking {
        val repo = AuthRepository(ApiProvider.service)
        repo.sendVerificationMail(email, true)
        val code = backend.state.lastEmailCode(email)
        assertNotNull("the server mailed a code", code)
        // assertNotNull has already failed the test if no code was mailed.
        repo.register(email, code!!, password, "Robolectric", "15")
        repo.login(email, password, "Robolectric", "15")
    }

    @Test
    fun signUpAndLogInThroughAuthRepository() {
        val user = signUpAndLogIn("ada@example.org")

        assertEquals("ada@example.org", user.email)
        assertTrue(user.id > 0)
        assertTrue("the login's Set-Cookie token is kept", TokenManager.hasToken())
        assertNotNull(backend.state.sessionFor(TokenManager.getToken()))
        // a wrong password is refused
        val wrong = runCatching {
            runBlocking { AuthRepository(ApiProvider.service).login("ada@example.org", "nope", "Robolectric", "15") }
        }
        assertTrue(wrong.isFailure)
    }

    @Test
    fun callCarriesTheToken() {
        signUpAndLogIn("carl@example.org")
        val token = TokenManager.getToken()

        val info = runBlocking { ApiProvider.service.getUserInfo() }

        assertEquals(200, info.code)
        assertEquals("carl@example.org", info.data.email)
        // The last matching request is taken because sign-up and login made earlier requests.
        val request = backend.requests.last { it.requestUrl?.encodedPath == "/api/user/getUserInfo" }
        // The header must be exactly the one token cookie, with nothing else in it.
        assertEquals("token=$token", request.getHeader("Cookie"))
    }

    @Test
    fun expiredTokenReachesHandleTokenExpired() {
        signUpAndLogIn("grace@example.org")
        // Only the backend's session expires; the client still holds the token.
        backend.state.expireToken(TokenManager.getToken()!!)

        // The expired token comes back as a response with code 2004 rather than as a thrown call.
        val response = runBlocking { ApiProvider.service.getUserInfo() }

        assertEquals(2004, response.code)
        assertThrows(TokenExpiredException::class.java) { response.checkSuccess() }
        assertFalse("handleTokenExpired cleared the token", TokenManager.hasToken())
    }

    @Test
    fun transientFailureOfAGetIsRetriedAndOfAPostIsNot() = withLocalServer { server ->
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // Responses are served in order: the first drops the connection before answering, the
        // second answers normally.
        server.enqueue(
            MockResponse().setHeader("Content-Type", "application/json")
                .setBody("""{"code":200,"message":"success","data":{"uid":7,"email":"r@example.org"}}""")
        )

        val info = runBlocking { ApiProvider.service.getUserInfo() }

        assertEquals(200, info.code)
        assertEquals(7, info.data.uid)
        // The count of 2 is the dropped attempt plus the retry.
        assertEquals("the GET was sent twice", 2, server.requestCount)

        // Another drop, this time met by a POST.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val post = runCatching {
            runBlocking { ApiProvider.service.login(LoginBody("r@example.org", "pw", "Robolectric", "15")) }
        }
        assertTrue(post.exceptionOrNull() is IOException)
        // The count of 3 is the two GET attempts plus a single POST attempt.
        assertEquals("the POST was not repeated", 3, server.requestCount)
    }

    @Test
    fun onlyTheTokenCookieBecomesTheSessionToken() = withLocalServer { server ->
        server.enqueue(
            MockResponse().setHeader("Content-Type", "application/json")
                .addHeader("Set-Cookie", "token=session-1; Path=/")
                .addHeader("Set-Cookie", "refresh_token=refresh-1; Path=/")
                .setBody("""{"code":200,"message":"success","data":{"uid":7,"email":"r@example.org"}}""")
        )

        // The response body is not checked; only the cookie handling matters here.
        runBlocking { ApiProvider.service.getUserInfo() }

        // The token cookie is kept even though the refresh_token cookie arrives after it.
        assertEquals("a refresh_token cookie does not replace the token", "session-1", TokenManager.getToken())
    }

    @Test
    fun aBinaryBodyOfAnUnlistedOrMissingTypeIsSentUnchanged() = withLocalServer { server ->
        val bytes = byteArrayOf(0x00, 0x7f, 0x80.toByte(), 0xc3.toByte(), 0xff.toByte(), 0xfe.toByte())
        // Once with an application/x-tlv type and once with no type at all.
        for (type in listOf("application/x-tlv".toMediaType(), null)) {
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"code":200}"""))
            val request = Request.Builder().url("http://127.0.0.1:${server.port}/api/upload").post(bytes.toRequestBody(type)).build()
            // Goes through ApiProvider.client directly, so whatever that client does to request
            // bodies applies, without the service layer.
            ApiProvider.client.newCall(request).execute().close()

            // Each pass enqueued one response and sent one request, so takeRequest returns this
            // pass's request.
            val sent = server.takeRequest()
            assertArrayEquals("the bytes sent with type $type", bytes, sent.body.readByteArray())
            // With a null type, the request must carry no Content-Type header at all, and
            // getHeader returns null.
            assertEquals(type?.toString(), sent.getHeader("Content-Type"))
        }
    }

    @Test
    fun errorCodeReachesErrorEventBus() = runBlocking {
        // With Dispatchers.Unconfined the collector runs at once, up to its suspension in first(),
        // so it is already waiting before login can emit.
        val event = async(Dispatchers.Unconfined) { ErrorEventBus.errorEvents.first() }

        val response = ApiProvider.service.login(LoginBody("nobody@example.org", "pw", "Robolectric", "15"))
        // Given the test's scope to emit on; it returns false for this error response.
        val ok = response.handleWithErrorEvent(onSuccess = {}, scope = this)

        assertFalse(ok)
        // Fails the test if no event arrives within 5,000 ms.
        val received = withTimeout(5_000) { event.await() }
        assertEquals(1003, received.code)
        assertEquals(ErrorCode.getMessage(1003), received.message)
    }
}
