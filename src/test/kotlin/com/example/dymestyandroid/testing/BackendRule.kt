package com.example.dymestyandroid.testing

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.repository.AuthRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.rennorio.stubs.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the backend replacement on 127.0.0.1 and points the app's one address setting at it, as
 * the README's start does. [signIn] signs a user up and in through the app's own AuthRepository
 * and stores it the way the login screen's view model does, so MainActivity opens on `main`.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend
    private val defaultBaseUrl = ApiConfig.baseUrl

    val context: Context get() = ApplicationProvider.getApplicationContext<Application>()

    override fun before() {
        backend = Backend().start()
        ApiConfig.baseUrl = backend.url
    }

    override fun after() {
        ApiConfig.baseUrl = defaultBaseUrl
        // A socket the app left open (a WebSocket, a stream) makes MockWebServer give up waiting;
        // the server is closed all the same.
        runCatching { backend.shutdown() }
    }

    fun signIn(email: String = "ada@example.org", password: String = "secret-12", profileCompleted: Int = 1): User =
        runBlocking {
            TokenManager.init(context)
            val repo = AuthRepository(ApiProvider.service)
            repo.sendVerificationMail(email, true)
            repo.register(email, checkNotNull(backend.state.lastEmailCode(email)), password, "Robolectric", "15")
            val user = repo.login(email, password, "Robolectric", "15")
            UserPrefs.saveUser(context, user.id, user.nickname, user.email, profileCompleted = profileCompleted)
            user
        }
}
