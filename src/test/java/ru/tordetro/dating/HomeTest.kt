/*
 * Robolectric tests cover HomeActivity and the app's handling of 401 and 403 server answers. The
 * main test signs a user in, grants location permission with a fake GPS fix, and opens home. It
 * then checks the greeting, the location sent to the server, a newly enqueued notification worker,
 * menu navigation and logout. The other two tests check that an unknown token sends the user to
 * login, and that a banned user sees a dialog before being logged out. Session state lives in the
 * "auth" preferences, which every test inspects through auth.
 */
package ru.tordetro.dating

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import ru.tordetro.dating.server.ApiServer

/** Job 6 (home screen) and job 20 (a 401 leads to login, a 403 shows the ban dialog and logs out). */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * A getter, so each use reads the current preferences.
     */
    private val auth get() = TestSupport.app.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Drains every intent the activity has started so far, oldest first. nextStartedActivity
     * removes each intent it returns and returns null when none are left, which ends the sequence.
     * Each call therefore sees only the activities started since the previous call.
     */
    private fun started(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    private fun openHome(): HomeActivity {
        // WorkManager is started before the activity is built, because home enqueues work.
        TestSupport.startWorkManager()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test
    fun homeGreetsSendsLocationOpensScreensAndLogsOut() {
        val user = TestSupport.register("Вера")
        TestSupport.signIn(user)
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62; time = System.currentTimeMillis() }
        shadowOf(TestSupport.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        TestSupport.startWorkManager()
        val work = WorkManager.getInstance(TestSupport.app)
        // These ids are recorded so that the later check counts only notification work enqueued
        // after this point, not leftovers.
        val before = work.getWorkInfosForUniqueWork("notification_worker").get().map { it.id }

        val activity = openHome()
        val welcome = activity.findViewById<TextView>(R.id.tvWelcome)
        TestSupport.waitFor("welcome") { welcome.text == activity.getString(R.string.welcome_text, "Вера") }
        TestSupport.waitFor("location on the server") { ApiServer.location(user.id) == (55.75 to 37.62) }
        assertTrue(work.getWorkInfosForUniqueWork("notification_worker").get()
            .any { it.id !in before && it.state == WorkInfo.State.ENQUEUED })

        val menu = activity.findViewById<RecyclerView>(R.id.homeRecyclerView)
        // The menu is measured and laid out at an exact 1080×4000. Without layout,
        // findViewHolderForAdapterPosition returns null for positions 2 and 7.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        menu.layout(0, 0, 1080, 4000)
        menu.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf(UsersActivity::class.java.name), started(activity))
        activity.findViewById<View>(R.id.cardIncomingLikes).performClick()
        assertEquals(listOf(IncomingLikesActivity::class.java.name), started(activity))

        // The item at position 7 logs out: it starts login, empties the auth preferences and
        // finishes home.
        menu.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        assertEquals(listOf(LoginActivity::class.java.name), started(activity))
        assertTrue(auth.all.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownTokenOnHomeLeadsToLogin() {
        // A token made from nanoTime is one that no registration in this test produced, so the
        // server refuses it.
        auth.edit().putString("token", "expired-${System.nanoTime()}").putInt("user_id", 1).commit()
        val activity = openHome()
        TestSupport.waitFor("redirect to login") { activity.isFinishing }
        assertTrue(LoginActivity::class.java.name in started(activity))
        assertTrue(auth.all.isEmpty())
    }

    @Test
    fun bannedUserSeesBanDialogThenIsLoggedOut() {
        val user = TestSupport.register("Зоя")
        TestSupport.signIn(user)
        ApiServer.ban(user.id)
        val activity = Robolectric.buildActivity(UsersActivity::class.java).setup().get()
        TestSupport.waitFor("ban dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The token is still stored while the dialog shows; logout only happens after the positive
        // button is pressed.
        assertTrue(auth.contains("token"))

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("logout") { activity.isFinishing }
        assertEquals(listOf(LoginActivity::class.java.name), started(activity))
        assertTrue(auth.all.isEmpty())
    }
}
