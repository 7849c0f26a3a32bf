package ru.tordetro.dating

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager

import kotlinx.coroutines.runBlocking

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.LikeResponse
import ru.tordetro.dating.model.RegisterRequest
import ru.tordetro.dating.model.SendMessageRequest
import ru.tordetro.dating.server.ApiServer

/** A user registered on the API replacement through the app's own API client. */
data class TestUser(val id: Int, val token: String, val name: String, val phone: String)

/**
 * Shared by the screen tests: the API replacement runs on this machine and the app is pointed at
 * it before its API client is first built.
 */
object TestSupport {
    private var phoneCounter = (System.nanoTime() % 100_000_000).toInt()

    init {
        System.setProperty("dating.api.url", ApiServer.start())
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun register(
        name: String,
        gender: String = "female",
        birthDate: String = "1995-05-05",
        email: String = "u${phoneCounter + 1}@mail.example",
        password: String = "secret1"
    ): TestUser {
        val phone = "+79" + (++phoneCounter).toString().padStart(9, '0')
        val body = runBlocking {
            ApiService.authService.register(RegisterRequest(phone, email, password, name, birthDate, gender))
        }.body()!!
        return TestUser(body.user_id!!, body.token!!, name, phone)
    }

    /** [from] likes [to] through the app's API client; the reply tells a match. */
    fun like(from: TestUser, to: TestUser): LikeResponse =
        runBlocking { ApiService.authService.likeUser(from.token, mapOf("to_user_id" to to.id)) }.body()!!

    fun sendMessage(from: TestUser, matchId: Int, text: String) {
        runBlocking { ApiService.authService.sendMessage(from.token, SendMessageRequest(matchId, text)) }
    }

    /** Stores the login as LoginActivity does. */
    fun signIn(user: TestUser) {
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("token", user.token).putInt("user_id", user.id).commit()
    }

    /** Runs the main looper until the condition holds: coroutines and HTTP replies land there. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun <T : Activity> started(activity: Activity, type: Class<T>): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == type.name

    /** WorkManager starts through its startup provider, which Robolectric does not run itself. */
    fun startWorkManager() {
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.tordetro.dating.androidx-startup")
        }
    }

    /** Lays a list out on a 1920 px square, so its rows exist as views. */
    fun layOut(list: RecyclerView): RecyclerView {
        val size = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 1920, 1920)
        return list
    }
}
