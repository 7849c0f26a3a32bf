/*
 * Drives real screens under Robolectric against the in-process API server and checks how they
 * react to subscription state. Each test registers users through the app's API client and writes
 * their login into preferences before building an activity. It then runs the main looper with
 * waitFor until asynchronous replies arrive. The only way a test turns a subscription on is
 * `ApiServer.activateSubscription`. Dialogs and started activities are read through Robolectric
 * shadows rather than the screen.
 */
package ru.tordetro.dating

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.tordetro.dating.TestSupport.waitFor
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.server.ApiServer

/** Job 18 (subscription page), the paid like path of jobs 9 and 10, and job 17's cancel step. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    /**
     * Asks the server directly through `check_subscription`, apart from any screen; a missing body
     * fails the test at `!!`.
     */
    private fun active(user: TestUser) =
        runBlocking { ApiService.authService.checkSubscription(user.token) }.body()!!.active

    /** Waits for a subscription dialog newer than [shown]; its "Купить" starts SubscriptionActivity. */
    private fun buyFromDialog(activity: Activity, shown: AlertDialog?) {
        // The identity check keeps an older dialog that is still showing from counting, so only a
        // dialog opened after the caller's click passes.
        waitFor("subscription dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it !== shown && it.isShowing } }
        // The latest dialog is looked up again because waitFor returns nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen has to be started for a result, not with a plain start, so that its RESULT_OK
        // can reach the caller.
        waitFor("subscription screen") {
            shadowOf(activity).nextStartedActivityForResult?.intent?.component?.className == SubscriptionActivity::class.java.name
        }
    }

    @Test
    fun paymentPageShownAndUnpaidReturnsNoResult() {
        val user = TestSupport.register("Инна")
        TestSupport.signIn(user)
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The page URL is set only after an asynchronous reply, so the test polls rather than
        // reading it right after setup.
        waitFor("payment page") { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("pay.php"))

        activity.onBackPressed()
        waitFor("closed") { activity.isFinishing }
        // Any result code other than RESULT_OK passes, including one that was never set.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Opening the payment page alone never activates anything on the server.
        assertFalse(active(user))

        // Only the server's own state counts: once active, leaving returns RESULT_OK
        ApiServer.activateSubscription(user.id)
        // A fresh screen is built because the first one is already finishing.
        val paid = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        paid.onBackPressed()
        // The OK result depends on a server reply, so finishing is awaited before the code is
        // read.
        waitFor("closed after payment") { paid.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
    }

    @Test
    fun likeNeedsSubscriptionAndMutualLikeOpensChat() {
        val me = TestSupport.register("Олег", gender = "male")
        val her = TestSupport.register("Вера")
        // Her like is already recorded, so my first accepted like completes a match.
        TestSupport.like(her, me)
        TestSupport.signIn(me)
        TestSupport.startWorkManager()

        val users = Robolectric.buildActivity(UsersActivity::class.java).setup().get()
        // Waits until a card is loaded, so the like button acts on a real user.
        waitFor("cards") { users.findViewById<RecyclerView>(R.id.usersRecyclerView).adapter!!.itemCount > 0 }
        users.findViewById<View>(R.id.btnLike).performClick()
        // Passing null lets any showing dialog count, since this test has opened none before.
        buyFromDialog(users, null)

        val intent = Intent(TestSupport.app, ProfileActivity::class.java)
            .putExtra("user_id", her.id).putExtra("user_name", her.name)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        profile.findViewById<Button>(R.id.btnLike).performClick()
        // The dialog from the list screen is passed, so only a new one from the profile screen
        // satisfies the wait.
        buyFromDialog(profile, ShadowAlertDialog.getLatestAlertDialog())
        // While unpaid, the click must not reach `like.php`.
        assertFalse(ApiServer.hasLiked(me.id, her.id))

        ApiServer.activateSubscription(me.id)
        profile.findViewById<Button>(R.id.btnLike).performClick()
        val btnChat = profile.findViewById<Button>(R.id.btnChat)
        waitFor("match") { btnChat.visibility == View.VISIBLE }
        assertTrue(ApiServer.hasLiked(me.id, her.id))

        btnChat.performClick()
        val chat = shadowOf(profile).nextStartedActivity
        // `single()` also asserts that exactly one match exists.
        val matchId = runBlocking { ApiService.authService.getMatches(me.token) }.body()!!.matches!!.single().matchId
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // The default 0 makes a missing extra fail, because the server numbers its matches from 1.
        assertEquals(matchId, chat.getIntExtra("match_id", 0))
    }

    @Test
    fun cancelButtonOnlyWithSubscriptionAndCancels() {
        TestSupport.signIn(TestSupport.register("Глеб", gender = "male"))
        val unpaid = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A user with no subscription must never see the cancel button.
        waitFor("button hidden") { unpaid.findViewById<View>(R.id.btnCancelSubscription).visibility == View.GONE }

        val user = TestSupport.register("Яна")
        ApiServer.activateSubscription(user.id)
        TestSupport.signIn(user)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btnCancelSubscription)
        // This waits one fixed pause and drains the looper once, so the status reply has to land
        // within 300 ms.
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        // The click opens a confirmation dialog, and only its positive button sends the cancel
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("cancelled") { button.visibility == View.GONE }
        // The server itself must report the subscription as inactive, not just the hidden button.
        assertFalse(active(user))
    }
}
