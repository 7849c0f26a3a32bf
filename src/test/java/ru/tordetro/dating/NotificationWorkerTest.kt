/*
 * Robolectric tests call NotificationWorker.doWork() directly, with hand-built WorkerParameters.
 * Likes, matches and messages are set up for signed-in users, and the tests check the result and
 * the notifications posted. Each notification is matched to its test by the extras of the intent
 * its content PendingIntent opens. This matters because notifications from other runs may be
 * present too.
 */
package ru.tordetro.dating

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import ru.tordetro.dating.workers.NotificationWorker

/** Job 19: the notification worker, run directly as WorkManager would run it. */
@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {

    @Before
    fun workManager() = TestSupport.startWorkManager() // each run schedules the next

    /**
     * Builds the parameters with an executor that runs each task on the calling thread, so the
     * worker's work completes inside runBlocking. The two lambdas are the progress and foreground
     * updaters; they throw, so any call to them fails the test.
     */
    private fun runWorker(): ListenableWorker.Result {
        val direct = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() }
        )
        return runBlocking { NotificationWorker(TestSupport.app, params).doWork() }
    }

    /**
     * Robolectric's shadow exposes the intent saved in the notification's PendingIntent.
     */
    private fun opens(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    /** Posted notifications that concern [user] or [matchId] (other tests' worker runs may post too). */
    private fun posted(user: TestUser, matchId: Int = -1): List<Notification> =
        shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { opens(it).getIntExtra("user_id", 0) == user.id || opens(it).getIntExtra("match_id", 0) == matchId }

    @Test
    fun postsLikeMatchAndMessageOpeningTheirScreens() {
        val me = TestSupport.register("Таня")
        val partner = TestSupport.register("Кирилл", gender = "male")
        TestSupport.like(me, partner)
        TestSupport.signIn(partner)
        // The partner is signed in and has one like from the other user, so the first run succeeds
        // and posts a like notification that opens her profile.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val like = posted(me).single()
        assertEquals("Новый лайк", shadowOf(like).contentTitle)
        val profile = opens(like)
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)

        val matchId = TestSupport.like(partner, me).match_id!!
        TestSupport.sendMessage(me, matchId, "Привет")
        runWorker()
        val intents = posted(me, matchId).map(::opens)
        // Three intents about this user or this match are expected. Among them exactly one has
        // is_match set, and exactly one opens the chat with the match id and the sender's name as
        // partner_name.
        assertEquals(3, intents.size)
        assertEquals(me.id, intents.single { it.getBooleanExtra("is_match", false) }.getIntExtra("user_id", 0))
        val chat = intents.single { it.component?.className == ChatActivity::class.java.name }
        assertEquals(matchId, chat.getIntExtra("match_id", 0))
        assertEquals("Таня", chat.getStringExtra("partner_name"))
    }

    @Test
    fun disabledSettingPostsNoneAndNoTokenStops() {
        val me = TestSupport.register("Зоя")
        val admirer = TestSupport.register("Лев", gender = "male")
        TestSupport.like(admirer, me)
        TestSupport.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putBoolean("notifications_enabled", false).commit()
        TestSupport.signIn(me)
        runWorker()
        // With notifications_enabled off, nothing about the admirer is posted, even though the
        // like exists.
        assertTrue(posted(admirer).isEmpty())

        // Clearing the auth preferences removes the token, and the worker then returns failure.
        TestSupport.app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(ListenableWorker.Result.failure(), runWorker())
    }
}
