/*
 * Robolectric tests start MainActivity with the launcher intent that the package manager resolves
 * from the manifest. Without a stored token, its buttons lead to login and registration. After
 * signing in, the activity goes straight to home and finishes.
 */
package ru.tordetro.dating

import android.content.Intent
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the launcher, as the manifest declares it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launcher(): Intent {
        val app = TestSupport.app
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity in the package answers MAIN with the LAUNCHER
        // category.
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        // setClassName makes the intent explicit for the resolved activity.
        return intent.setClassName(app, info.name)
    }

    @Test
    fun withoutTokenLeadsToLoginAndRegistration() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()

        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun withStoredTokenGoesHome() {
        TestSupport.signIn(TestSupport.register("Анна"))
        // With a token stored, MainActivity starts home and finishes during setup.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
